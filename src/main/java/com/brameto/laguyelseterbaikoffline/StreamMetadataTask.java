/*
 * Fetches and parses a stream's status page in the background. doInBackground derives the page's
 * address from the stream URI, downloads the page and parses it with StreamMetadata. onPostExecute
 * then hands the parsed result or a failure to the receiver. Each failure, whether a non-2xx
 * answer, a timeout or a parse error, becomes a null result and so an onError call.
 */
package com.brameto.laguyelseterbaikoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's status page (7.html on the stream's server) and parses it. */
public class StreamMetadataTask extends MetadataTask<String> {

    public interface StreamMetadataReceiver {
        void onCancel();

        void onError();

        void onMetadata(StreamMetadata metadata);
    }

    private final StreamMetadataReceiver streamReceiver;

    public StreamMetadataTask(StreamMetadataReceiver receiver) {
        super(null);
        streamReceiver = receiver;
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
        throw new UnsupportedOperationException("A stream's tags come from its status page");
    }

    /** The status page's address: 7.html at the root of the stream's server. */
    static String statusPageUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        // Keeps the scheme and the authority (host and port) and drops the path and query. A
        // stream under /live on host:8000 maps to 7.html on host:8000.
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(uris[0])).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer browsers with the page; other clients may get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status outside 200–299 counts as no page.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // A cancel ends the read early, leaving only the bytes that have already arrived.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            return StreamMetadata.parse(bytes.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, so the connection is released whether or not the page was
                // read.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            streamReceiver.onError();
        } else {
            streamReceiver.onMetadata((StreamMetadata) result);
        }
    }

    @Override
    protected void onCancelled() {
        streamReceiver.onCancel();
    }
}
