package com.brameto.laguyelseterbaikoffline;

/** What a radio station says of what it plays. */
final class RadioStationDescription {
    /**
     * May be null; StationTrackInfoCallback copies these as they are.
     */
    String artist;
    String album;
    String year;
}
