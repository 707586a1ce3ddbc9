package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev717264.app887920.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887920.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887920.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * IntentService that loads and saves the playlist in a background thread
 * and notifies the UI when loading the file has completed via a local broadcast.
 *
 * Intent Actions:
 *
 *     LOAD    Loads the playlist at the specified file path. Expects
 *             the following intent extras:
 *
 *                 FILENAME (String): Name of the file to load
 *
 *                 MAX_AGE_MILLISECS (long): Playlist is considered 'stale' when its file
 *                 is older than the current time less this age in milliseconds.
 *                 Pass 0 to disable stale checks. Default is one day if ommitted. 
 *                 
 *                 Once loaded, the Playlist object is accessible statically
 *                 through the getSharedPlaylist() call.
 *
 *      SAVE    Saves the playlist at the specified file path. 
 *              Expects the following intent extras:
 *
 *                  FILENAME (String): Name of the file to write to
 *
 *      EXPAND  Expands the playlist using string array resources stored in the app. Expects
 *              the following intent extras:
 *
 *                  FILES_RES_ID (int): ID of the files array resource
 *                  TITLES_RES_ID (int): ID of the titles array resource
 *                  DESCRIPTIONS_RES_ID (int): ID of the descriptions array resource
 *                  TRACK_TYPES_RES_ID (int): ID of the track types array resource
 *                  SAVE_AFTER_EXPANDING (bool): true if the playlist should be saved after expanding. False otherwise.
 *                                  If true, the following extra should also be specified:
 *
 *                      FILENAME (String): Name of the file to write to
 *
 *      CANCEL  Cancels loading/saving/expanding the playlist in progress
 *
 */
public class Audio461182_PlaylistManager extends IntentService {

    /*
      * Tells the service to load a playlist. Pass name of file
      * to load.
      */
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Extras
    private final static String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";

    /*
     * Tells the service to save a playlist. Pass name of file
     * in which to save it.
     */
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * This is static so it outlives a single service instance. LOAD and EXPAND set it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * This is written on the worker thread and read in onDestroy on the main thread, so it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* 
     * Tells the service to expand a loaded playlist using array resources
     * packaged with the app. Optionally saves the playlist afterwards.
     */
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Extras
    private final static String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

    /*
     * Tells the service to cancel the operation in progress.
     */
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private final static String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    private final static String EXTRA_STATUS = getExtraPrefix() + "STATUS";

    /**
     * This is the preferences key for the persisted status. It has no prefix, unlike EXTRA_STATUS.
     */
    private final static String PLAYLIST_STATUS = "STATUS";

    // Name of the preferences file holding the status
    private final static String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461182.PlaylistManager";

    /**
     * This is set in onStartCommand on the main thread and read by the worker thread. Only the
     * field initializer resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * The same field holds the loader for both loading and saving. onDestroy and CANCEL act on
     * whichever is current.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistBuilder;

    /**
     * This is assigned in onCreate, and every broadcast helper uses it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // When a playlist is loaded, we broadcast the following intent to let components know
    private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * This carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * This carries the current status, plus the file name and playlist id when they are known.
     */
    private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio461182_PlaylistManager() {
        super("Audio461182_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio461182_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Passing 0 turns the stale check off; without this extra, onHandleIntent would apply its
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Load the specified playlist. Marks the playlist as 'stale' when its file is older
     * than maxAgeMillis milliseconds. Pass 0 to disable this feature.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
        try {
            Playlist playlist = null;
            this.playlistFile = new PlaylistLoader();
            if (this.playlistFile != null) {
                // The time is taken before prepare() so that time spent preparing does not add to
                // the file's age.
                final long now = System.currentTimeMillis();
                this.playlistFile.load(this, playlistFileName);

                // If prepare() saw a cancel or a stop, nothing is loaded and null is returned
                // without changing the status.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    // File saved more than maxAgeMillis milliseconds ago is stale
                    final long age = now - playlistFile.timestamp;
                    // A negative age (file time later than now) also counts as stale. Example:
                    // with maxAgeMillis 86,400,000 (one day), a file saved 25 hours ago has an age
                    // of 90,000,000, so the result is STALE and the file is never loaded.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Load file
                    playlist = this.playlistFile.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the caller stores it in
                    // sharedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch because FileNotFoundException is
            // a subclass of IOException.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * This reads the persisted status, so it works from any context while the service is not
     * running and shows the last status written.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            // valueOf throws unless the stored string is exactly a PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Get the prefix of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.";
    }

    /*
     * Get the prefix of this service's intent extras
     */
    private static String getExtraPrefix() {
        // Extras use a different prefix from actions, so senders and receivers must take keys from
        // these constants.
        return "com.mivorio.dev717264.app887920.PlaylistManager.extra.";
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /*
     * Save the specified playlist.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        // An empty or null file name, or no playlist, gives ERROR_SAVING and an error broadcast,
        // and nothing is written.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
            return;
        }

        // SAVING is persisted before writing so that onDestroy leaves the loader alone while
        // saving.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }

        try {
            this.playlistFile.save(this, playlistFileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so getStatus() in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /** 
     * Get the playlist that has been loaded. Returns null if playlist
     * has not been loaded or it is in progress.
     * @return The playlist that has been loaded
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Save can't be stopped
        if (status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
                // Cancelling only sets the loader state, so the load or prepare in progress has to
                // notice it.
                this.playlistFile.state = LoaderState.CANCELLED;
            }
        }
        if (this.playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // onHandleIntent runs on the worker thread, one queued intent at a time.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Stale checks default to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1*24*60*60*1000);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist playlist = this.loadPlaylist(playlistFileName, maxAgeMillis);
                    // A cancel takes priority over the load result, even when a playlist was
                    // returned.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent sticky = new Intent();
                            sticky.setAction(BROADCAST_PLAYLIST_LOADED);
                            sticky.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store shared playlist
                            sharedPlaylist = playlist;
                            sticky.putExtra(EXTRA_FILENAME, playlistFileName);
                            sticky.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(sticky);
                        }
                    } else {
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                        this.broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by the last LOAD or EXPAND. Without one, it
                // broadcasts ERROR_EXPANDING with neither a file name nor an id.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing resource id extras default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test. If the flag is true, savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterwards = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist builtPlaylist = null;

                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources r = this.getResources();
                        if (r != null) {
                            this.playlistBuilder = new PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistBuilder != null) {
                                final String[] playlistFiles = r.getStringArray(filesArrayResId);
                                final String[] playlistTitles = r.getStringArray(titlesArrayResId);
                                final String[] playlistDescriptions = r.getStringArray(descriptionsArrayResId);
                                final String[] playlistTrackTypes = r.getStringArray(trackTypesArrayResId);
                                // Header fields are copied from the source playlist so the
                                // expanded playlist keeps them.
                                this.playlistBuilder.background = playlist.background;
                                this.playlistBuilder.description = playlist.description;
                                this.playlistBuilder.title = playlist.title;
                                this.playlistBuilder.version = playlist.version;
                                builtPlaylist = this.playlistBuilder
                                    .addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                    .build();
                            }
                        }
                    }

                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (builtPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (builtPlaylist != null) {
                            final Intent sticky = new Intent();
                            sticky.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sticky.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = builtPlaylist;
                            sticky.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                            this.broadcastManager.sendBroadcast(sticky);
                        }
                        // Save playlist if requested
                        if (saveAfterwards) {
                            // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(builtPlaylist, saveFileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded yet, sharedPlaylist is null and this
                // ends in ERROR_SAVING.
                this.savePlaylist(sharedPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives. That lets CANCEL reach a job
     * already running, whereas onHandleIntent would only see it after that job ends.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still running or paused.
                this.stopSelf();
            }
        }

        // Calling super also queues CANCEL for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
