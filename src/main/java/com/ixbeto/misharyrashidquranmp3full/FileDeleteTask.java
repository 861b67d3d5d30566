/*
 * Does the delete on an AsyncTask executor and passes the result to the callback from
 * onPostExecute, on the main thread.
 */
package com.ixbeto.misharyrashidquranmp3full;

import android.os.AsyncTask;

import java.io.File;

// file delete task
// deletes a file in the background and calls back on the main thread with whether it is gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    // callback told of the outcome
    public interface Callback
    {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    // deletes the file; a file that was already gone counts as deleted
    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; AudioCacheMap starts one task for each path.
        File file = new File(paths[0]);
        // For a missing file, delete gives false but exists gives false too, so it counts as done;
        // a file that is still there counts as failed.
        return file.delete() || !file.exists();
    }

    // reports on the main thread
    @Override
    protected void onPostExecute(Boolean result)
    {
        if(callback != null)
            callback.onComplete(result);
    }
}
