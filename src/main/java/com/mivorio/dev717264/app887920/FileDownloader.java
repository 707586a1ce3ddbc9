/*
 * Each start request becomes a Download thread, recorded in a shared list before it runs; a CANCEL
 * request only sets flags on matching entries in that list. A thread streams the response into a
 * sibling ".part" file and renames it to TO_PATH only when the copy finishes uncancelled, so
 * TO_PATH never holds a partial file. It then sends its final broadcast and removes itself from
 * the list. The thread that empties the list stops the service.
 */
package com.mivorio.dev717264.app887920;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one thread per download, sending ACCEPT_HEADER. An
 * answer that is not 200 OK, or whose content type is in UNACCEPTABLE_MIME_TYPES (an HTML error
 * page), is never kept; neither is a cancelled or failed download. An existing TO_PATH is replaced
 * only with OVERWRITE. Results are local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each carrying
 * every extra of the request. Action CANCEL stops the downloads of FROM_URI started at or before
 * its TIMESTAMP.
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = "com.mivorio.dev717264.app887920.";

    /**
     * Shared by the main thread, which adds entries and sets cancel flags, and the worker threads,
     * which remove themselves; every access locks the list itself.
     */
    private final List<Download> downloads = new ArrayList<>();

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
            synchronized(downloads)
            {
                // The timestamp test spares requests for the same URI made after the cancel. For
                // example, a cancel with TIMESTAMP 150 stops downloads stamped 100 and 150 but not
                // one stamped 200.
                for(Download download : downloads)
                    if(download.uri.equals(uri) && download.timestamp <= timestamp)
                        download.cancelled = true;
            }
        } else
        {
            Download download = new Download(intent);
            synchronized(downloads)
            {
                // Added under the lock before start(), so the thread's own removal always finds it
                // and the emptiness check counts it.
                downloads.add(download);
            }
            download.start();
        }
        return START_NOT_STICKY;
    }

    private class Download extends Thread
    {
        final Intent request;
        final String uri;
        final long timestamp;
        /**
         * Written by the main thread and read by the worker on every buffer, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
            uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
            timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
        }

        public void run()
        {
            String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
            File file = new File(toPath), part = new File(toPath + ".part");
            // The result stays CANCELLED unless a completed rename sets DOWNLOADED or an
            // IOException sets ERROR.
            String result = "CANCELLED", error = null;
            HttpURLConnection connection = null;
            try
            {
                if(file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
                    throw new IOException(toPath + " exists");
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if(accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK)
                    throw new IOException(uri + ": " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are dropped before the lookup, so "Text/HTML; charset=UTF-8"
                // is matched as "text/html".
                if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException(uri + ": " + type);
                // -1 when the server gives no length, and that -1 is sent as TOTAL_BYTES.
                long total = connection.getContentLength();
                send(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING"));
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    // The flag is checked before each read, so a cancel takes effect within one 16
                    // KB buffer. The loop also ends when read() reports end of stream.
                    for(int n; !cancelled && (n = in.read(buffer)) > 0; )
                    {
                        out.write(buffer, 0, n);
                        done += n;
                        send(new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS")
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
                // A cancelled copy skips the rename, and the finally block deletes the partial
                // file.
                if(!cancelled)
                {
                    if(!part.renameTo(file))
                        throw new IOException(toPath + " could not be written");
                    result = "DOWNLOADED";
                }
            }
            catch(IOException e)
            {
                result = "ERROR";
                error = e.getMessage();
            }
            finally
            {
                if(connection != null)
                    connection.disconnect();
                // Runs on every path; after a successful rename the ".part" file is already gone,
                // so this deletes nothing.
                part.delete();
            }
            // ERROR_MESSAGE is null except on ERROR.
            send(new Intent(PREFIX + "FileDownloader.broadcast." + result).putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
            synchronized(downloads)
            {
                downloads.remove(this);
                if(downloads.isEmpty())
                    stopSelf();
            }
        }

        private void send(Intent intent)
        {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies the request's extras so receivers can match each broadcast to its request by
            // FROM_URI and TIMESTAMP.
            intent.putExtras(request);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
