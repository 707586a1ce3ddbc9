package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME, in app-private storage) into the map registered under that
 * name, or into a new map that it registers, so AudioCacheService.getCache finds it before LOADED
 * is sent. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", name);
        result.putExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false));
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(name);
            if(map == null)
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            readFile(this, name, map);
            AudioCacheService.registerCache(name, map);
            result.setAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.LOADED");
        }
        catch(FileNotFoundException e)
        {
            result.setAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch(IOException | JSONException | IllegalArgumentException e)
        {
            result.setAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Adds the items of the index file name to map. */
    static void readFile(Context context, String name, AudioCacheMap map) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(InputStream in = context.openFileInput(name))
        {
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        map.readJson(bytes.toString("UTF-8"));
    }
}
