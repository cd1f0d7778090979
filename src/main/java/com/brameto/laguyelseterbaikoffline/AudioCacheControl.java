package com.brameto.laguyelseterbaikoffline;

/** What the audio cache offers its clients: entries by track uri, downloads and deletes. */
public interface AudioCacheControl {
    void setItemMerged(String key, boolean merged);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemProgress(String key, int progress);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    boolean download(String key);

    boolean deleteCache(String key);
}
