package com.brameto.laguyelseterbaikoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track uri, with the directory on external storage that holds the
 * downloaded files. AudioCacheSaver and AudioCacheLoader write and read it.
 */
public class AudioCacheMap {

    /** Told whether a file of the cache could be deleted. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusCallback statusListener;
    DeleteCallback deleteListener;
    /**
     * Concurrent map: the loader, saver and updater services work on maps from their worker
     * threads, while the player reads them on the main thread.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty entry for an untracked key, so every setter makes its key
     * tracked.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Never returns null: a null or untracked key gives CacheItem.empty().
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Cached means the entry's merged flag is set, not that the file exists. Callers check the
     * file themselves.
     */
    boolean isCached(String key) {
        return getItem(key).merged;
    }

    /**
     * The listener hears every state change, including changes on keys that were untracked until
     * now.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    void setCached(String key, boolean cached) {
        entry(key).merged = cached;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        // Falls back to the internal cache when getExternalCacheDir returns null. The audio
        // directory is not created here.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "audio").getAbsolutePath();
    }

    /** The path of a tracked entry's file; for a name that is not a tracked key, that file's path. */
    String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String fileName = item != null ? item.fileName : key;
        // Returns an empty string, not null, when there is no file name. A null name is saved as
        // an empty one, so it reads back empty too.
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /** A file name for the uri's download that no file in the cache directory has yet. */
    String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        // A hex hash of the whole uri keeps tracks with the same last segment apart. E.g. if the
        // hash is 1a2b, the name is 1a2b_a_b.mp3.
        String base = Integer.toHexString(key.hashCode()) + "_" + name;
        String candidate = base;
        // A taken name gets a counter prefix: 1_1a2b_a_b.mp3, then 2_1a2b_a_b.mp3, until a free
        // name is found.
        for (int i = 1; new File(getDirectory(), candidate).exists(); i++) {
            candidate = i + "_" + base;
        }
        return candidate;
    }

    /** Adds the other map's entries that this one doesn't track, and its cached copies. */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // A tracked key is replaced only when the other map has a cached copy and this one
            // does not. Otherwise this map's entry wins. The other map's CacheItem objects are
            // shared, not copied.
            if (mine == null || (e.getValue().merged && !mine.merged)) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Writes the entries to the named file in internal storage. */
    void save(Context context, String fileName) throws IOException {
        // Format: entry count, then for each entry the key, file name (empty for none), state
        // name, merged flag and progress. load reads in the same order, so both must change
        // together.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.state.name());
                out.writeBoolean(item.merged);
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads a map from the named file in internal storage; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // A loaded map starts with no status or delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // A key that appears twice keeps the values read last.
                CacheItem item = map.entry(in.readUTF());
                item.fileName = in.readUTF();
                // An unknown state name makes valueOf throw IllegalArgumentException. It is turned
                // into an IOException below, so callers see one failure type. An absent file
                // surfaces as FileNotFoundException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.merged = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + fileName, e);
        }
        return map;
    }
}
