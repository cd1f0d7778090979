/*
 * Runs as an IntentService. onStartCommand sees each intent on the main thread, so a CANCEL puts
 * its uri into the shared cancelled set at once. onHandleIntent works through the downloads one at
 * a time on the worker thread. A download checks that set before it connects and again after each
 * read, streams the body into TO_PATH, and sends local broadcasts whose extras echo builds. Once
 * the connection step has started, every outcome other than a finished copy deletes the target
 * file in the finally block.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, each echoing the request's extras. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES is an error; no partial file is kept. The CANCEL action stops the
 * download of FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix for every extra key, both the ones read from requests and the ones written to
     * replies.
     */
    private static final String EXTRA = "com.brameto.laguyelseterbaikoffline.extra.";
    private static final String ACTION_CANCEL = "com.brameto.laguyelseterbaikoffline.FileDownloader.action.CANCEL";
    /**
     * These are the suffixes of the request extras that echo copies into each reply. Any other
     * extra, such as OVERWRITE or ACCEPT_HEADER, is dropped.
     */
    private static final List<String> ECHOED = Arrays.asList("FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME", "AUTOPLAY", "AUTOPLAY_INTENT", "TIMESTAMP");

    /** Uris whose download a CANCEL asked to stop; the worker checks between reads. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel is recorded while an earlier download
        // is still in its read loop. The CANCEL intent is still passed on and is then ignored by
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A cancel that arrived while this request waited in the queue is used up here, so it does
        // not carry over to a later request for the same uri.
        if (cancelled.remove(uri)) {
            reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, null);
            return;
        }
        // An existing file is kept unless OVERWRITE is set. This return comes before the try, so
        // the file is not deleted.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_ERROR, "File exists: " + file.getName());
            return;
        }
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_DOWNLOADING, null);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only a 2xx status continues. For example, 404 / 100 is 4 and 304 / 100 is 3, and
            // both are errors.
            if (code / 100 != 2) {
                reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_ERROR, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mime : refused) {
                    // A prefix match on the lowercased type also catches parameters, so text/html
                    // matches "text/html; charset=utf-8". The refused entries are compared exactly
                    // as given.
                    if (type.toLowerCase().startsWith(mime)) {
                        reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_ERROR, "Unacceptable content type " + type + " for " + uri);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES is then
            // -1 in every progress broadcast.
            long total = connection.getContentLength();
            long done = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check runs after each read returns, so a cancel stops the copy within
                    // one 16384-byte buffer. The return still goes through finally, which deletes
                    // the partial file.
                    if (cancelled.remove(uri)) {
                        reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = echo(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_PROGRESS);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // This is set only after both streams have closed, so a failure while closing still
            // counts as incomplete.
            complete = true;
            reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_DOWNLOADED, null);
        } catch (IOException e) {
            reply(intent, AudioCacheService.FileDownloaderReceiver.BROADCAST_ERROR, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This runs on every path that leaves the try unfinished: HTTP and content-type
            // errors, cancels and IOExceptions. With OVERWRITE set, an older file at TO_PATH is
            // therefore lost too.
            if (!complete) {
                file.delete();
            }
        }
    }

    /**
     * Copies the request's extras and keeps only the ECHOED keys. It iterates over a copied key
     * list because keys are removed from the bundle during the loop.
     */
    private Intent echo(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle echoed = new Bundle(request.getExtras());
        for (String key : new ArrayList<>(echoed.keySet())) {
            if (!key.startsWith(EXTRA) || !ECHOED.contains(key.substring(EXTRA.length()))) {
                echoed.remove(key);
            }
        }
        return reply.putExtras(echoed);
    }

    private void reply(Intent request, String action, String error) {
        Intent reply = echo(request, action);
        // ERROR_MESSAGE is added only on error replies. The other replies carry just the echoed
        // extras.
        if (error != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
