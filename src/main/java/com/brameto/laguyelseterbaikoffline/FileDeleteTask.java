/*
 * Deletes the given paths on a background thread, then tells the callback on the main thread
 * whether every deletion succeeded.
 */
package com.brameto.laguyelseterbaikoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= does not stop at a failure, so every path is still tried, but a single false
            // makes the whole result false. Called with no paths, the task reports true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
