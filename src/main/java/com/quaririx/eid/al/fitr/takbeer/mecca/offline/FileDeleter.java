package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether the file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
