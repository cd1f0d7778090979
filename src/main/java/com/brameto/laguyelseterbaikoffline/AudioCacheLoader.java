/*
 * Loads a saved audio cache map from internal storage on the IntentService worker thread and
 * registers it with AudioCacheService under its file name. It reports the outcome by a local
 * broadcast that carries the file name and the caller's MERGE_AND_DELETE flag.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME from internal storage, registers the map under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR (MERGE_AND_DELETE echoed).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.brameto.laguyelseterbaikoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brameto.laguyelseterbaikoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when load returns; on an exception registerCache is never
            // reached, so the registry is left as it was.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag defaults to false when the request carried none.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
