/*
 * Runs File.delete for each path in doInBackground, then gives the combined result to the callback
 * in onPostExecute.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on it whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps trying the rest after a failure: for three paths where the second fails,
            // all three are attempted and the result is false. No paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
