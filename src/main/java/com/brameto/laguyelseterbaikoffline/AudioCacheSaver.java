/*
 * Saves a registered audio cache map to internal storage in the background, with the service moved
 * into the foreground while it works. It reports SAVED or ERROR by a local broadcast that carries
 * the file name.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map registered under FILENAME to that file in internal storage; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.brameto.laguyelseterbaikoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super.onStartCommand queues the intent, so the service is in the
        // foreground before onHandleIntent runs.
        AudioCacheService.startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default result. It stays when no map is registered under the name or when
        // save throws.
        String result = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, fileName);
                result = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
