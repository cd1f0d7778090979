package com.brameto.laguyelseterbaikoffline;

/** An audio cache entry: its state, download progress, cached flag (merged) and file name. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * One shared instance: every caller of empty() gets it, so writing its fields changes it for
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    /** True while a downloaded copy of the track is in the cache. */
    boolean merged;
    String fileName;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
