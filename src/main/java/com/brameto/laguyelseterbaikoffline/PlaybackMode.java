package com.brameto.laguyelseterbaikoffline;

/** How a remote track is played: streamed from its uri. */
public enum PlaybackMode {
    STREAM
}
