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
 * Background tasks for loading, expanding and saving a Playlist
 */
public class Audio461180_PlaylistManager extends IntentService {

    // Extra fields for intents
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Zero or negative disables the age check in loadPlaylist. If the extra is absent,
     * onHandleIntent uses 86400000 ms (24 hours).
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
    /**
     * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts so receivers can tell
     * failure reasons apart.
     */
    private final static String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";

    // Extra fields for Expand intent
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a filename that is not the empty string; a null filename passes
     * that test and then ends as ERROR_SAVING.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions supported by the service
    private final static String ACTION_LOAD = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.CANCEL";

    // Broadcasts sent by the service
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.ERROR";

    // Keys for saving PlaylistManager data via SharedPreferences
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may send before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    // Global references to current Playlist & PlaylistStatus
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // References to save Playlist expander and loader data during execution
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Also reused by savePlaylist for writing, which is why onDestroy checks for SAVING before
     * cancelling it.
     */
    private volatile Playlist.PlaylistLoader reader;

    // Flag set true if PlaylistManager is cancelled
    private volatile boolean cancelled;

    public Audio461180_PlaylistManager() {
        super("Audio461180_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; a load or an expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // If cancelled during save, allow it to continue to finish
        if (status != PlaylistStatus.SAVING
        // If we were loading, we don't care about having the object parsed so just stop reading
                && reader != null && (reader.isPending() || reader.isRunning())) {
            // onHandleIntent sees this through reader.isCancelled() after loadPlaylist returns and
            // reports CANCELLED_LOADING.
            reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If the PlaylistManager was expanding, we should stop that before destroying the service
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     *
     * Create an Intent to load the specified playlist.
     *
     * @param context
     * @param filename
     *          The full path and name of the file to be loaded
     * @return
     *          The Intent created
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461180_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 skips the staleness test, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns the common BroadcastAction prefix for all service-synced broadcasts.
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
        // lack the "Audio461180." segment.
        return "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.";
    }

    /**
     * Stores the Playlist in memory where it can be retrieved by the client application.
     *
     * @param playlist
     *          The Playlist to store
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist to a file
     * @param playlist
     * @param filename
     *          The full pathname of the file to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in reader so onDestroy, seeing status SAVING, does not cancel the write.
            reader = new Playlist.PlaylistLoader(playlist);
            if (reader == null) {
                return;
            }
            // Write the Playlist to file
            try {
                reader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // If save was successful, return so as not to execute the code below
                return;
            } catch (IOException e) {
                // Falls through to the ERROR_SAVING report below.
                e.printStackTrace();
            }
        }

        // If we made it here, something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * Set the current PlaylistManager status and save it to SharedPreferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first; broadcastError reads it, so callers must set the status before
        // broadcasting.
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Send the PLAYLIST_SAVED broadcast
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save a field to SharePreferences
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows.
                edit.commit();
            }
        }
    }

    /**
     * Load current PlaylistManager status from SharedPreferences
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        // With no stored status the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after a rename.
            status = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcasts that the intended action failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status is current at call time.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if PlaylistManager is expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last persisted status, not whether the service is running.
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if PlaylistManager is loading or expanding a Playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if PlaylistManager is saving or expanding a Playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs one queued intent at a time on the worker thread; CANCEL takes effect through
     * onStartCommand while this is busy.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so a missing filename ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null &&  ! "".equals(filename)) {
                    // Try loading the playlist
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // If PlaylistManager was cancelled while loading Playlist, then broadcast the error and return
                    if (cancelled ||
                            reader != null && reader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    } else if (playlist != null) {
                        // Broadcast the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Notify the client that the playlist couldn't be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Typically NOT_FOUND, STALE or ERROR_LOADING, as set in loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,(String)null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever was last loaded or set; with none, the result is
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;

                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded;
                    // A CANCEL that arrives before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null,playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Copy the playlist's attributes to the expander
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expanded = expander.addTracks(
                                        res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descsResId),
                                        res.getStringArray(typesResId)
                                ).build();
                            } else
                                expanded = null;
                        } else
                            expanded = null;
                    }
                    else
                        expanded = null;
                    // Checked before the result, so a cancel during expand() is reported as
                    // CANCELLED_EXPANDING whatever expand() returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null,id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist from before expansion, not the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        // Send back the expanded Playlist
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in LOAD.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist to a file if requested in the Intent
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist, the status ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if  (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance, so LOAD and EXPAND intents still in
                // the queue report cancellation.
                cancelled = true;
                if (reader != null)
                    reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // super queues the intent as well, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from a file
     *
     * @param filename
     *          The pathname to the file
     * @param maxAgeMillis
     *          The amount of time (in milliseconds) after which the Playlist will be considered stale
     * @return
     *          The loaded Playlist,
     *          null if the Playlist couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)  {
        reader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (reader != null) {
            try {
                // Open the file and read the Playlist from it
                final long nowMillis = System.currentTimeMillis();
                reader.load(this, filename);
                // A cancelled or failed open leaves the status at LOADING and returns null.
                if (!reader.isCancelled() && !reader.isFailed()) {
                    // With maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is
                    // 90000000, which exceeds the limit and gives STALE.
                    long ageMillis = nowMillis - reader.timestamp;
                    // A negative age, meaning the timestamp is ahead of now, counts as stale
                    // unless the age check is disabled.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = reader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Set the playlist for use by the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subtype of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

}
