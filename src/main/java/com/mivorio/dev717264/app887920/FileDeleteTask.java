package com.mivorio.dev717264.app887920;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for(String path : paths)
        {
            File file = new File(path);
            if(file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    protected void onPostExecute(Boolean success)
    {
        if(listener != null)
            listener.onResult(success);
    }
}
