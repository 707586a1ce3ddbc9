/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus in the status field
 * and in private SharedPreferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save read as their
 * input, so a load or expand must come first. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the loader and expander the worker is using.
 */
package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461202_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by sendErrorBroadcast and onDestroy; volatile because
     * onDestroy and onStartCommand run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current load or save, replaced on each call; onStartCommand or onDestroy
     * may mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by an ACTION_CANCEL in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audio461202_PlaylistManager() {
        super("Audio461202_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && fileHandler != null) {
            if (fileHandler.isPending() || fileHandler.isRunning()) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /** @return Prefix of this service's action and broadcast names */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.";
    }

    /** Action to load a playlist */
    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.LOAD";
    /** Action to expand a playlist */
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.EXPAND";
    /** Action to save a playlist */
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.SAVE";
    /** Action to cancel playlist operations */
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.CANCEL";

    /**
     * Filename extra for use with ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age extra for use with ACTION_LOAD
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** String array resource ids and save flag for use with ACTION_EXPAND */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager";

    /**
     * Creates and returns an Intent for the {@link #ACTION_LOAD} action with the extras:<ul>
     * <li>{@link #EXTRA_FILENAME} (string)
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS} (long, 0)</ul>
     * @param context
     * @param filename The name of the file to load
     * @return An Intent for the loader service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
        // old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461202_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the playlist from file, checking if it's older than the
     * maxAgeAllowedMillisecs.
     * If the specified playlist was loaded then it is passed to AudioService.
     * The playlist can be null if no file was loaded.
     * @param filename
     * @param maxAgeAllowedMillisecs
     * @return The most recently saved playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowedMillisecs) {
        Playlist result = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before the load, so the time the load itself takes does not count toward
                // the file's age.
                long appNow = System.currentTimeMillis();

                fileHandler.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null;
                // onHandleIntent then reports either the cancellation or PLAYLIST_NOT_LOADED.
                if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                    long age = appNow - fileHandler.timestamp;
                    // Example: with a max age of 86400000 and a file saved two days ago, age is
                    // 172800000, so the status becomes STALE and null is returned. A timestamp in
                    // the future, giving a negative age, is also stale, while a max age of 0
                    // accepts any age.
                    if (maxAgeAllowedMillisecs > 0L && (age < 0L || age > maxAgeAllowedMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PrefNames.STATUS)) {
                // The stored string is an enum constant name written by saveStatusPref and is
                // turned back into the enum here; without the key the result stays UNKNOWN.
                result = PlaylistStatus.valueOf(sharedPrefs.getString(
                    PrefNames.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast; for example, ACTION_SAVE sent before any load
        // passes a null currentPlaylist.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            else {
                try {
                    // On success the method returns early; an IOException falls out of the branch
                    // to the shared error handling below.
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every send helper uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that callers polling readStatus see LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day; createLoadIntent always puts
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen during the load wins over the load's result, even if a
                    // playlist was read.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    // Null covers stale, not found, read error and failed loads; the status extra
                    // tells them apart.
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        setCurrentPlaylist(playlist);
                        sendPlaylistLoadedBroadcast(filename, playlist.id);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expand works on whatever the last load or expand left in currentPlaylist.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist expanded = null;
                String playlistId = original.id;
                // The four array ids default to 0 when absent, so callers must supply all of them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save after expanding. A null filename with the
                // flag set still attempts the save and ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, original.id);
                    return;
                }
                else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carry the original playlist's settings over to the expanded one
                            expander.currentIndex = original.currentIndex;
                            expander.shuffleMode = original.shuffleMode;
                            expander.position = original.position;
                            expander.repeatMode = original.repeatMode;
                            expander.folder = original.folder;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel sent through onStartCommand while tracks were being added is checked
                // here before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(original);
                    if (expanded != null) {
                        setCurrentPlaylist(expanded);
                        sendPlaylistExpandedBroadcast(expanded.id);
                    }
                    // The save runs on the same worker thread, so its SAVING and SAVED statuses
                    // come after EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING; setting it here marks the start even when the
                // arguments are then rejected.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while the worker thread is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Action to broadcast that a playlist has been loaded */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action to broadcast that no playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Action to broadcast that playlist expansion has completed */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Action to broadcast that a playlist has been saved */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Action to broadcast that an error has occurred */
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.ERROR";

    /**
     * Status extra for use with BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
    /**
     * Playlist ID extra for use with BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED
     * and BROADCAST_ERROR
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    private void sendPlaylistLoadedBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistExpandedBroadcast(String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller sets the error status before sending.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field serves this instance's broadcasts, and the preference lets readStatus see the
        // status from other components; commit writes synchronously on the calling thread.
        saveStatusPref(PrefNames.STATUS, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private static class PrefNames {

        public static final String STATUS = "STATUS";
    }
}
