package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache, which works after the
 * cache service is gone) to that index file in app-private storage. It is started with
 * startForegroundService, so it enters the foreground in onCreate. Broadcasts SAVED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", name);
        AudioCacheMap map = AudioCacheService.getCache(name);
        try
        {
            if(map != null)
            {
                writeFile(this, name, map);
                result.setAction("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.SAVED");
            }
        }
        catch(IOException | JSONException e)
        {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void writeFile(Context context, String name, AudioCacheMap map) throws IOException, JSONException
    {
        String json = map.toJson();
        try(OutputStream out = context.openFileOutput(name, MODE_PRIVATE))
        {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /** The foreground notification of the saver and the updater, on the cache service's channel. */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build();
    }
}
