/*
 * Deletes each given path in doInBackground and passes one combined result to the listener, if
 * there is one, in onPostExecute.
 */
package com.ixlerel.dev14664.app121395;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener if all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. One failure makes the whole result
            // false, but the loop still tries the remaining paths.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onDeleted(success);
    }

    public interface FileDeleteListener {
        void onDeleted(boolean success);
    }
}
