/*
 * Handles one intent at a time on the IntentService worker thread. It takes the map from
 * AudioCacheService's table by name, or builds one from the index file and registers it. It then
 * records the path, the downloaded flag and the DOWNLOADED state, and rewrites the whole index
 * file through AudioCacheSaver.writeFile. The result intent starts as ERROR and becomes SAVED only
 * once that write returns.
 */
package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records a finished download (KEY = source URI, PATH = file) in the index
 * file AUDIO_CACHE_FILENAME, which is not the cache service's current one. Its map is loaded
 * first when no map is registered under that name. Broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    public void onCreate()
    {
        super.onCreate();
        // Enters the foreground right away with the same notification as AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.PATH");
        // Stays ERROR when reading, parsing or writing throws, since the catch block below leaves
        // the action unchanged.
        Intent result = new Intent("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev717264.app887920.extra.KEY", key);
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(name);
            if(map == null)
            {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    // A missing index file just means an empty map; other read errors jump to the
                    // catch before anything is registered.
                    AudioCacheLoader.readFile(this, name, map);
                }
                catch(FileNotFoundException e)
                {
                }
                // Registered so later updates and getCache calls use this same map instead of
                // reading the file again.
                AudioCacheService.registerCache(name, map);
            }
            // The path is set first, so listeners notified by the next two calls already see it.
            map.setPath(key, path);
            // setDownloaded notifies only when the flag changes, while setState notifies every
            // time.
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, name, map);
            result.setAction("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.SAVED");
            // PATH, AUTOPLAY and AUTOPLAY_INTENT are added only on success; an ERROR result
            // carries just KEY.
            result.putExtra("com.mivorio.dev717264.app887920.extra.PATH", path);
            result.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false));
            result.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT"));
        }
        catch(IOException | JSONException | IllegalArgumentException e)
        {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
