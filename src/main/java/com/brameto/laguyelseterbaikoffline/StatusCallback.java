package com.brameto.laguyelseterbaikoffline;

/** Told when an audio cache entry changes state. */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
