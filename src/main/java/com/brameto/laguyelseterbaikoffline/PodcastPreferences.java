package com.brameto.laguyelseterbaikoffline;

import android.content.Context;

/** Playback settings; remote tracks are streamed unless a downloaded copy is in the cache. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Returns STREAM for every context; no stored setting is read.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
