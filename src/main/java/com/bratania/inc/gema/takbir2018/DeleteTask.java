package com.bratania.inc.gema.takbir2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteTask(Callback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
