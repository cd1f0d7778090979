/*
 * Runs as a bound and started Android service that keeps one audio cache map current, starts
 * downloads into it and reports each change as a local broadcast. Loading, saving and updating of
 * cache maps run in the separate AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services,
 * and their outcome broadcasts come back through inner receivers registered in onCreate, together
 * with the FileDownloader replies. A static registry holds maps by cache file name: startSaver
 * registers a map before starting the saver, and switchCache and the loader receiver look maps up
 * there. A pending-key set and an active-download counter keep the service in the foreground until
 * the last download reply, and a save then starts if status changes are newer than the last save.
 * savingFileName and loadingFileName block a second save or load of the same file while one is in
 * flight.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheControl methods act on currentCache, which switchCache and merge-and-delete loads
 * can replace between calls, so a bound caller reaches whichever map is current at the time of
 * each call.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static, so it outlives any one service instance; created on the first registerCache with a
     * non-empty name and null until then, which makes getCacheMap return null. ConcurrentHashMap
     * rejects null keys and values, which registerCache keeps out by its checks.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the SharedPreferences file that holds the not-found flags written by markNotFound
     * and read by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Flag keys are this prefix plus the cache file name, so a file named a.dat is flagged under
     * notfound_a.dat.
     */
    private static final String BROADCAST_NOTFOUND_PREFIX = "notfound_";
    /**
     * Shared by the download progress notification and by startInForeground; the channel itself is
     * created in onCreate on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Map that every item call, download and delete acts on; replaced by switchCache and by a
     * merge-and-delete load, and set to null in onDestroy.
     */
    AudioCacheMap currentCache;
    /**
     * Assigned in onCreate; every broadcast helper and the status listener depend on it, so they
     * must not run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name the current map is stored under; empty until switchCache sets it. Used as the fallback
     * name for SAVE_CACHE and LOAD_CACHE and to decide whether a downloader broadcast belongs to
     * the current map.
     */
    String currentFileName = "";

    /**
     * Attached as statusListener to each map that becomes current, in onCreate, switchCache and
     * the merge-and-delete branch.
     */
    private StatusCallback cacheStatusListener;
    /**
     * Optional second listener that receives each status change after the broadcast has gone out;
     * null means nobody is told.
     */
    private StatusCallback serviceListener;
    /**
     * Attached as deleteListener to maps taken from the registry, and passed to the constructor of
     * each new map.
     */
    private AudioCacheMap.DeleteCallback cacheMapListener;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge; compared with
     * lastSaveTime by isCacheChanged.
     */
    private long lastUpdateTime;
    /**
     * Set from saveStartTime only when a SAVED reply matches savingFileName.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save starts, not when it ends, so changes made during the save stay newer
     * than the recorded save.
     */
    private long saveStartTime;
    /**
     * Name of the save in flight, empty when none; null until onCreate resets it to an empty
     * string.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, empty when none; null until onCreate resets it, in the same way
     * as savingFileName.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends; each saver reply consumes it, and loadFile clears
     * it when it starts that same file.
     */
    private String pendingSaveFileName = "";
    /**
     * Keys of downloads in flight; null whenever it holds nothing, because each removal that
     * empties it sets the field back to null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that hold the service in the foreground; each decrement is clamped at
     * zero, and reaching zero triggers a save check and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rebuilds the same notification with new text
     * and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is non-null only while registered; onCreate registers it only when null,
     * and onDestroy unregisters it and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Builds both listeners before onCreate runs; the map created here only gets the delete
     * listener, and onCreate attaches the status listener.
     */
    public AudioCacheService() {
        // Turns a map's delete result into a DELETED broadcast, or an ERROR broadcast whose
        // message is the resource string formatted with the path.
        cacheMapListener = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String key, String path, boolean deleted) {
                if(deleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        currentCache = new AudioCacheMap(cacheMapListener);
        // Each status change of the current map is stamped, broadcast as STATUS_CHANGE and then
        // passed on to serviceListener.
        cacheStatusListener = new StatusCallback() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                // Stamped first so isCacheChanged sees the change even if a receiver of the
                // broadcast starts a save at once.
                lastUpdateTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state travels as its enum name, so a receiver can rebuild it with
                // CacheState.valueOf.
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.STATUS", state.name());
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if(serviceListener != null) {
                    serviceListener.onStatusChanged(key, state);
                }
            }
        };
    }

    /**
     * A non-null map adds or replaces the entry for fileName and a null map removes it; a null or
     * empty name changes nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound sets and returns false when none was stored. fileName must
     * not be null, because length is called on it; an empty name returns false without reading
     * preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if(fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(prefs != null) {
                result = prefs.getBoolean(BROADCAST_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return result;
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change is newer
     * than the last completed save; runs from onDestroy and whenever the last active download
     * ends.
     */
    private void saveIfChanged() {
        if(isCacheChanged()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Skips a null or empty name, a null map, and a file whose save is already in flight. A save
     * of a different file replaces savingFileName, so a later reply for the earlier file no longer
     * matches and the saver receiver ignores it.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // Registered first so that getCacheMap(fileName) already returns this map when the
            // saver service starts.
            registerCache(fileName, cacheMap);
            i.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Example: a change at 1000, a save starting at 2000 and another change at 2500 leave
            // lastSaveTime at 2000 after SAVED, so isCacheChanged still reports true.
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later a service started this way must call startForeground soon after
            // it starts; startInForeground provides that notification.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null? cacheMaps.get(fileName) : null;
    }

    /**
     * A null or empty name is ignored; apply writes the flag in the background without waiting for
     * it.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(BROADCAST_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Changed means a status change happened after the last successful save started; both are
     * wall-clock milliseconds, so a clock set backwards can hide changes.
     */
    private boolean isCacheChanged() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Created once with the application context. setOnlyAlertOnce keeps the frequent progress
     * updates from alerting again, and setOngoing keeps the user from swiping the notification
     * away while a download is in flight.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Puts a cache worker (AudioCacheSaver, AudioCacheUpdater), which is started with
     * startForegroundService, in the foreground with a small notification on the Downloads channel;
     * the system takes the notification away when the worker ends.
     */
    static void startInForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * ArraySet keeps each key once, so a key added by downloadFile and again by its DOWNLOADING
     * broadcast leaves a single entry.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error: the FILE extra is empty and no message is attached.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name; nothing happens when that name is null, empty or
     * already being saved.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered and starts loading;
     * the loader's LOADED reply then calls back here and takes the registered branch. With a
     * registered map, its listeners are replaced and, when merge is set, the old current map is
     * merged into it before it becomes current.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if(cacheMap == null) {
            currentCache = new AudioCacheMap(cacheMapListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = cacheMapListener;
            cacheMap.statusListener = cacheStatusListener;
            // Merging is skipped when the registered map is already current, since the map would
            // otherwise be merged with itself.
            if(merge && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        // Set in both branches, so the name follows the switch even while the load is still
        // running.
        currentFileName = fileName;
    }

    /**
     * Ignores a null or empty name and a file already loading; the loader is started as a plain
     * service, unlike the saver.
     */
    final void loadFile(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(i);
            // The pending load for this file is now running, so it must not be started again when
            // a save ends.
            if(fileName.equals(pendingSaveFileName)) {
                pendingSaveFileName = "";
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when a download was started; returns false with no current map, with a null or empty key, or
     * when ConnectionUtils reports no connection. force skips the cache check.
     */
    public final boolean downloadFile(String fileName, boolean force, boolean play, PendingIntent action) {
        if(isPending(fileName)) {
            return true;
        }
        // Built first with empty text; it is shown only if a download actually starts below.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if(currentCache != null && fileName != null && fileName.length() > 0) {
            // A key marked as cached whose file is gone from disk falls through to a new download.
            if(!force && currentCache.isCached(fileName)) {
                String path = currentCache.getPath(fileName);
                File file = new File(path);
                if(file.exists()) {
                    // Reset to READY before the ALREADY_IN_CACHE broadcast, so listeners see the
                    // item as usable.
                    currentCache.setStatus(fileName, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", fileName);
                    intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if(ConnectionUtils.isAvailable()) {
                // The counter and foreground state are raised only for a download that is started;
                // its DOWNLOADED, CANCELLED or ERROR reply lowers them again.
                ++activeDownloads;
                // Uses the same notification id that PROGRESS updates later post to, so those
                // updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);
                currentCache.setStatus(fileName, CacheItem.CacheState.QUEUED);
                // The downloader is given a path inside this directory, so the directory is
                // created first.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // The new file name is stored before getPath is read, so the TO_PATH extra points
                // at the new name.
                String newFilename = currentCache.createFileName(fileName);
                currentCache.setFileName(fileName, newFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", fileName);
                String path = currentCache.getPath(fileName);
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH", path);
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY", play);
                // The receiver compares this extra on downloader broadcasts with currentFileName
                // to decide which cache file a reply belongs to.
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if(action != null) {
                    intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY_INTENT", action);
                }
                // OVERWRITE is false on this path even when force is set.
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable for the audio download.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.brameto.laguyelseterbaikoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Recorded after the start, so a repeated call for this key returns true at the
                // isPending check instead of starting a second download.
                addPendingDownload(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * A merged item is stored as the cached flag of the current map.
     */
    @Override
    public final void setItemMerged(String key, boolean merged) {
        if(currentCache != null) {
            currentCache.setCached(key, merged);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if(currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if(currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * With no current map, returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if(currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        if(currentCache != null) {
            return currentCache.isTracked(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * With no current map, returns an empty path rather than null.
     */
    @Override
    public final String getCachePath(String key) {
        if(currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /**
     * Plain download: uses the cache when possible, with no autoplay and no action.
     */
    @Override
    public final boolean download(String fileName) {
        return downloadFile(fileName, false, false, null);
    }

    /**
     * LOADED, CANCELLED and SAVED broadcasts carry only the cache file name in the FILENAME extra.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only when there is a current map, the key is non-empty and cached, ConnectionUtils
     * reports a connection, and the stored path is non-empty; otherwise returns false. True means
     * the delete was started or the missing file was already written off, not that a file has been
     * deleted.
     */
    @Override
    public final boolean deleteCache(final String fileName) {
        if(currentCache != null && fileName != null && fileName.length() > 0 && ConnectionUtils.isAvailable() && currentCache.isCached(fileName)) {
            final String path = currentCache.getPath(fileName);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // Deletion runs in FileDeleteTask; the map is updated and DELETED is broadcast
                    // only in the callback, once the delete has succeeded.
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                currentCache.setCached(fileName, false);
                                currentCache.setStatus(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                } else {
                    currentCache.setCached(fileName, false);
                    currentCache.setStatus(fileName, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is set first because the receivers and the listeners below send
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration and badge off, and hidden on the lock screen,
            // so download progress shows without alerting.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or EMPTY map is replaced by a fresh one before the status listener is attached.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheMapListener);
        }
        currentCache.statusListener = cacheStatusListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.BROADCAST_PROGRESS);
            filter.addAction(FileDownloaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.BROADCAST_SAVED);
            filter.addAction(AudioCacheSaverReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to an empty string so the equals checks in startSaver and the saver
                // receiver compare against a non-null value.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset for the same reason as savingFileName, for loadFile and the loader
                // receiver.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.BROADCAST_SAVED);
            filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no reply changes state during teardown.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is set to null, because it saves that map under
        // currentFileName.
        saveIfChanged();
        // The map can stay in the static registry after this service ends, so its listeners are
        // detached to keep it from calling into a destroyed service.
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null, because equals is called on the action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(action.equals("com.brameto.laguyelseterbaikoffline.AudioCache.action.START")) {
        } else if(action.equals("com.brameto.laguyelseterbaikoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName when one is set.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it the save starts only when
            // isCacheChanged is true. For example, lastUpdateTime 5000 and lastSaveTime 4000 save,
            // while equal times skip the save.
            if(!intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveCache(fileName);
            }
        } else if(action.equals("com.brameto.laguyelseterbaikoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if(action.equals("com.brameto.laguyelseterbaikoffline.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.brameto.laguyelseterbaikoffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY", false);
            // The extras are passed on unchanged, so a null key or a missing AUTOPLAY_INTENT is
            // handled by downloadFile.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, play, autoplayIntent);
        } else if(action.equals("com.brameto.laguyelseterbaikoffline.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after it is killed, so
        // onStartCommand never runs with a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Routes FileDownloader broadcasts: each reply updates the current map when it belongs to it
     * or tracks the key, and DOWNLOADED, CANCELLED and ERROR release the pending entry and the
     * active count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public static final String BROADCAST_DOWNLOADED = "com.brameto.laguyelseterbaikoffline.FileDownloader.broadcast.DOWNLOADED";
        public static final String BROADCAST_DOWNLOADING = "com.brameto.laguyelseterbaikoffline.FileDownloader.broadcast.DOWNLOADING";
        public static final String BROADCAST_PROGRESS = "com.brameto.laguyelseterbaikoffline.FileDownloader.broadcast.PROGRESS";
        public static final String BROADCAST_CANCELLED = "com.brameto.laguyelseterbaikoffline.FileDownloader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.brameto.laguyelseterbaikoffline.FileDownloader.broadcast.ERROR";
        public FileDownloaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.AUDIO_CACHE_FILENAME");
            // True only when the reply names the same cache file as the current map; a null
            // AUDIO_CACHE_FILENAME counts as another file.
            boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);
            if (BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI");
                // Keys the current map tracks are accepted even when the download was started for
                // another cache file.
                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isTracked(key))) {
                    String path = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // This is a separate if rather than else-if, but the actions differ, so one broadcast
            // matches at most one of the two.
            if (BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentCache || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH");
                        // Marked cached before the DOWNLOADED status goes out, so the status
                        // listener sees a cached item.
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which
                                    // skips the autoplay and leaves the rest of the handling
                                    // unaffected.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the key is removed, because isPending would be false
                        // afterwards.
                        boolean active = isCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if(active) {
                            --activeDownloads;
                            // Clamped so the count never goes below zero; the last download to end
                            // saves changes and removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!isCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH");
                        if(fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.brameto.laguyelseterbaikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All the downloader's extras are copied first, then the three
                                // below are set or replaced with the values checked above.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.brameto.laguyelseterbaikoffline.extra.KEY", key);
                            i.putExtra("com.brameto.laguyelseterbaikoffline.extra.PATH", path);
                            // Started as a foreground service, so the updater needs
                            // startInForeground.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if (BROADCAST_PROGRESS.equals(action)) {
                // Progress only updates the notification; the map's progress field is not touched
                // here.
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isTracked(key))) {
                    long progress = intent.getLongExtra("com.brameto.laguyelseterbaikoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.brameto.laguyelseterbaikoffline.extra.TOTAL_BYTES", 0);
                    String shownFileName = "";
                    String filePath = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.TO_PATH");
                    // The shown name is the part after the last slash, or after the last backslash
                    // when there is none; for example /data/cache/a1.mp3 becomes a1.mp3.
                    if(filePath != null) {
                        int pos;
                        pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filePath = filePath.substring(pos + 1);
                        }
                        shownFileName = filePath;
                    }
                    // setProgress takes ints, so both byte counts are cast; with total at 0,
                    // because the extra is missing, no progress bar is shown.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shownFileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posted under the foreground notification id, so it replaces the notification
                    // that startForeground showed.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI");
                // A download of another cache file that this map does not track still ends here.
                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isTracked(key) || isPending(key))) {
                    // Only a map that owns or tracks the key gets the CANCELLED status; a pending
                    // key from another file is only released.
                    if(isCurrentCache || currentCache.isTracked(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    boolean active = isCurrentCache || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if(active) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI");
                // A download of another cache file that this map does not track still ends here.
                if(key != null && key.length() > 0 && (isCurrentCache || currentCache.isTracked(key) || isPending(key))) {
                    if(isCurrentCache || currentCache.isTracked(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                    }
                    // A non-empty message from the downloader is sent on in a new ERROR broadcast;
                    // otherwise the generic sendError is used.
                    String message = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brameto.laguyelseterbaikoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    // The release below follows the same order as for DOWNLOADED: active is worked
                    // out before the key leaves the pending set.
                    boolean active = isCurrentCache || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if(active) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; only replies whose FILENAME equals savingFileName count.
     * Each outcome frees the save slot and starts any pending load, and only SAVED advances
     * lastSaveTime, so changes stay counted after a cancelled or failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public static final String BROADCAST_SAVED = "com.brameto.laguyelseterbaikoffline.AudioCacheSaver.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.brameto.laguyelseterbaikoffline.AudioCacheSaver.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.brameto.laguyelseterbaikoffline.AudioCacheSaver.broadcast.ERROR";
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // The save holds the changes made before it started; later ones still count.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // The slot is freed before the pending load starts, so a load and a new save
                    // are not both blocked.
                    savingFileName = "";
                    if(pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
                        loadFile(pendingSaveFileName);
                        pendingSaveFileName = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so the next saveIfChanged tries
                // again.
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
                        loadFile(pendingSaveFileName);
                        pendingSaveFileName = "";
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                // A failed save sends only the generic error, without the file name.
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if(pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
                        loadFile(pendingSaveFileName);
                        pendingSaveFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes chosen by MERGE_AND_DELETE: merging another
     * cache file into the current one, or completing a plain load of currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public static final String BROADCAST_LOADED = "com.brameto.laguyelseterbaikoffline.AudioCacheLoader.broadcast.LOADED";
        public static final String BROADCAST_FILE_NOT_FOUND = "com.brameto.laguyelseterbaikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String BROADCAST_CANCELLED = "com.brameto.laguyelseterbaikoffline.AudioCacheLoader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.brameto.laguyelseterbaikoffline.AudioCacheLoader.broadcast.ERROR";
        public AudioCacheLoaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file
                        boolean merged = false;
                        // Acts only on a file other than the current one, and only when a map is
                        // already registered under that name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = cacheMapListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    if (cacheMap != currentCache && currentCache != null) {
                                        // merge is called on the loaded map with the current map
                                        // as its argument, and the loaded map then becomes
                                        // current.
                                        cacheMap.merge(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    // The merged map is registered under the current file name, so
                                    // later lookups of currentFileName return it.
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in the background and its
                                // result is ignored.
                                File dataFile = getFileStreamPath(fileName);
                                String file = dataFile.getAbsolutePath();
                                if(dataFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(file);
                                }
                                // The flag lets isNotFound report this file as gone from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if(merged) {
                            // Stamped so the merged map counts as changed and is saved by the next
                            // saveIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if(fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingSaveFileName)) {
                            pendingSaveFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Freed only here, so a LOADED reply for another file leaves
                        // loadingFileName as it was.
                        loadingFileName = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                // Only the load in flight is reported as cancelled; other cancellations are
                // ignored.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                // In merge mode a missing file is only flagged, with no error broadcast;
                // markNotFound ignores a null name.
                if(intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME");
                // Errors of merge-and-delete loads are dropped; a plain load gets the generic
                // error only when it is the load in flight.
                if(!intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file; the key
     * comes from the KEY extra, not FROM_URI. Each reply for a pending key releases it and lowers
     * the active count in the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public static final String BROADCAST_SAVED = "com.brameto.laguyelseterbaikoffline.AudioCacheUpdater.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.brameto.laguyelseterbaikoffline.AudioCacheUpdater.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.brameto.laguyelseterbaikoffline.AudioCacheUpdater.broadcast.ERROR";
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.PATH");
                    // Autoplay runs on SAVED whether or not the key is pending here.
                    if (intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The key is pending only when it was started or seen downloading by this
                    // instance; otherwise DOWNLOADED is still broadcast but the count is not
                    // touched.
                    boolean active = isPending(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Lowered after the DOWNLOADED broadcast, so a save or stopForeground runs
                        // only after listeners were told.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Cancelled and failed updates send no broadcast of their own; they only
                    // release a pending key and the foreground count.
                    boolean active = isPending(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    boolean active = isPending(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
