package com.brameto.laguyelseterbaikoffline;

/** Told a radio station's description, or null when there is none. */
interface RadioStationDescriptionCallback {
    /**
     * On null, StationTrackInfoCallback blanks artist, album and year.
     */
    void onDescription(RadioStationDescription description);
}
