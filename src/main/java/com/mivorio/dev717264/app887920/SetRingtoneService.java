/*
 * Runs one ringtone request per intent on the IntentService's worker thread. It reads the item,
 * the asset folder and the sound type from extras keyed under PREFIX, builds the MediaStore
 * columns for that type, inserts a row, streams the track's bytes into it and sets the new row as
 * the default sound. An IOException or RuntimeException in the insert, copy or default step
 * deletes any inserted row and turns the result into ERROR. A local broadcast with the result
 * action is sent in both cases.
 */
package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound, off the UI thread: adds a
 * copy of the track (an asset under AUDIO_FOLDER, or the file at its URL) to MediaStore, in the
 * sound folder of that type on external storage, and makes it the default sound of the type.
 * Broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extra keys and both broadcast actions share this prefix, so a caller must use the same
     * keys, such as PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.mivorio.dev717264.app887920.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type that is neither alarm nor notification, including the ringtone default used
        // when the extra is missing, lands in the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // One of the three flags is true for a ringtone, notification or alarm type; any other
        // type leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From API 29 MediaStore places the file by its relative path; older versions need an
        // absolute DATA path, so the public folder is created first, and mkdirs' result is ignored
        // when the folder already exists.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        String result = PREFIX + "RINGTONE_SET";
        ContentResolver resolver = getContentResolver();
        // Declared outside the try so the catch can delete a row that was inserted before a later
        // step failed.
        Uri sound = null;
        try {
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // An asset is opened inside AUDIO_FOLDER when one is given, so item.uri is then a path
            // within that folder; a non-asset item.uri is fetched as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                OutputStream out = resolver.openOutputStream(sound);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read reports the end; the nested finally blocks
                    // close both streams even if the copy throws.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Reached only after the copy succeeded, so the default never points at a row whose
            // copy failed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
            if (sound != null) {
                try {
                    // A failed delete is only logged, so the ERROR broadcast is still sent.
                    resolver.delete(sound, null, null);
                } catch (RuntimeException deleteError) {
                    deleteError.printStackTrace();
                }
            }
        }
        // The category is part of the intent, so a receiver's filter must list CATEGORY_DEFAULT to
        // match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
