package com.brameto.laguyelseterbaikoffline;

/** Loads the info of a track for the track-info dialog. */
final class TrackInfoLoader {
}
