/*
 * Records one downloaded track in a named audio cache file and saves it, with the service in the
 * foreground while it works. The map comes from AudioCacheService's registry; failing that it is
 * loaded from disk, or started empty when no file exists, and then registered so later requests
 * reuse it. The reply broadcast copies every extra of the request, so the receiver can tell which
 * key and path were handled.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (a map
 * other than the service's current one), saves that file and broadcasts SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.brameto.laguyelseterbaikoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheService.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.brameto.laguyelseterbaikoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    // A missing file starts a fresh map. Other read errors fall to the outer catch
                    // and give ERROR, with nothing registered.
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerCache(fileName, map);
            }
            // Only the last path segment is stored, and getPath joins it with the cache directory
            // again. For example, a PATH of /x/audio/1a_song.mp3 stores 1a_song.mp3.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // setStatus also notifies the map's status listener when one is set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            result = AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including AUDIO_CACHE_FILENAME, KEY and PATH, into
        // the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
