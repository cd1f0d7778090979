/*
 * Reads a track's tags on a background thread through the subclass's setDataSource and delivers
 * them on the main thread. The worker packs them into a four-slot array in the order title,
 * artist, album, year, and onPostExecute unpacks them in that same order.
 */
package com.brameto.laguyelseterbaikoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's title, artist, album and year tags off the main thread with
 * MediaMetadataRetriever and hands them to its receiver (nulls when the track can't be read).
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface MetadataReceiver {
        void onCancel();

        void onMetadata(String title, String artist, String album, String year);
    }

    private final MetadataReceiver receiver;

    protected MetadataTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    /** Points the retriever at the track. */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

    @Override
    protected Object doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read. Any failure here or during extraction yields four
            // nulls instead of an error, so onMetadata is called either way.
            setDataSource(retriever, sources[0]);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } catch (Exception e) {
            return new String[4];
        } finally {
            // The retriever is released whatever the outcome, and a failure while releasing is
            // swallowed so it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        receiver.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void onCancelled() {
        // After cancel() the AsyncTask skips onPostExecute, so the receiver hears only onCancel
        // and never gets tags.
        receiver.onCancel();
    }
}
