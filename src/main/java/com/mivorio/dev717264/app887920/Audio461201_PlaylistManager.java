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
 * Class running in its own thread to save and restore a playlist, or to 
 * expand the resource files that represent the playlist items.
 * 
 */
public class Audio461201_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast, extra and preference name is built from this, so changing it
     * changes the strings that receivers match on and the preference file where the status is
     * kept.
     */
    private static final String PACKAGE_NAME = 
        "com.mivorio.dev717264.app887920";

    /**
     * Return the common prefix used in all action and broadcast strings.
     */
    public static String getPrefix() {
        // This is a static method on a compile-time constant, so the static initializers below can
        // call it. For example, ACTION_LOAD becomes
        // "com.mivorio.dev717264.app887920.Audio461201.PlaylistManager.action.LOAD". Extra keys do
        // not use this prefix.
        return PACKAGE_NAME + ".Audio461201.PlaylistManager.";
    }

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFS_NAME = 
        PACKAGE_NAME + ".Audio461201.PlaylistManager";

    /**
     * An action telling the service to use IO to load a playlist.
     */
    private static final String ACTION_LOAD = 
        getPrefix() + "action.LOAD";

    /**
     * An action telling the service to use IO to save a playlist.
     */
    private static final String ACTION_SAVE = 
        getPrefix() + "action.SAVE";

    /**
     * An action telling the service to use resource queries to expand a playlist.
     */
    private static final String ACTION_EXPAND = 
        getPrefix() + "action.EXPAND";

    /**
     * An action telling the service to cancel any load, save or expand in progress.
     */
    private static final String ACTION_CANCEL = 
        getPrefix() + "action.CANCEL";

    /**
     * A broadcast telling that the playlist manager has just finished 
     * loading a playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
        getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast telling that the playlist manager could not 
     * load a playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast telling that the playlist manager has just finished 
     * saving a playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = 
        getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast telling that the playlist manager has just finished 
     * expanding a playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast telling that the playlist manager has just encountered an 
     * error or a cancel while saving, loading or expanding a playlist.
     */
    private static final String BROADCAST_ERROR = 
        getPrefix() + "broadcast.ERROR";

    /**
     * ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = 
        PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * File name of the playlist to save or restore.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = 
        PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    /**
     * Maximum age the playlist may be, in millisecs.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = 
        PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The default maximum age (24 hrs) of a playlist, in millisecs.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Current status of the playlist manager.
     */
    private static final String EXTRA_PLAYLIST_STATUS = 
        PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Save playlist after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ID of the array of paths to media files to be loaded into the playlist
     */
    private static final String EXTRA_FILES_RES_ID = 
        PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of the array of track titles to be loaded into the playlist
     */
    private static final String EXTRA_TITLES_RES_ID = 
        PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";


    /**
     * Resource ID of the array of track descriptions to be loaded into the playlist
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";


    /**
     * Resource ID of the array of track types to be loaded into the playlist
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The current status of the last load, save or expand action.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Manager for sending broadcast action messages.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader class used to load and save the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * The playlist last loaded or expanded.
     */
    private static Playlist loadedPlaylist;

    /**
     * The expander class used to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set once a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * Get the loaded playlist if it is available in memory, or null if not.
     */
    static Playlist getLoadedPlaylist() {
        // This is static, so it outlives any one service instance. The service sets it only after
        // a successful load or expand.
        return loadedPlaylist;
    }

    /**
     * Set the loaded playlist.
     */
    static void setLoadedPlaylist(final Playlist newLoadedPlaylist)
    {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * Get the playlist status shared via preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // If no status has been stored yet, this returns UNKNOWN. A stored value must be the name
        // of a PlaylistStatus constant, because valueOf throws for any other string.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);   
        if (prefs != null) {
            // This must match the key that setStatus writes.
            String key = "STATUS";
            if (prefs.contains(key)) {
                playlistStatus =
                    PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Constructor creating a default instance
     */
    public Audio461201_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio461201_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist that has been previously saved to a file.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String playlistId) {
        // The id is sent as the file name extra, and no playlist id extra is set. A max age of 0
        // turns off the staleness check in loadPlaylist, so a saved file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461201_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistId);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reloads a playlist from the device storage as saved by {@link #savePlaylist(Playlist, String)}.
     */
    private Playlist loadPlaylist(final String fileName, final long timeStamp) {
        // A new loader is made for each load. It is kept in a field so that onStartCommand and
        // onDestroy can mark it cancelled from the main thread.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;                

        if (playlistFile != null) {
            try {
                // The age is measured from before the read, so the time spent reading does not
                // count toward it.
                long startTime = System.currentTimeMillis();

                // First read the file
                playlistFile.load(this, fileName);

                // Stop if it was cancelled or failed, and return null if so
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // The status is not changed here, so it stays at the LOADING value set by
                    // onHandleIntent.
                    return playlist;
                }

                // See if it's too old
                long age = startTime - playlistFile.timestamp;
                // With a max age of 86,400,000 (24 hrs), a file saved 25 hrs ago has an age of
                // 90,000,000 and is STALE. A timestamp in the future gives a negative age, which
                // is also STALE. A max age of 0 or less accepts any file.
                if (timeStamp > 0 && (age < 0L || age > timeStamp)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Get the loaded playlist from the loader
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, and no
                // trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Called when intent to save a playlist is received.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name is treated as a failed save: ERROR_SAVING
        // plus an error broadcast.
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while the status is SAVING, so onDestroy leaves this save running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // On IOException, saved stays false and the failure path below runs.
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast methods use this manager, so they rely on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If it's not saving and the loader is busy, cancel it
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            // Only a load is marked cancelled here; a save is left to finish.
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If it's expanding, try to cancel it
        if (playlistExpander != null) {
            // Cancelling here happens before super.onDestroy tears down the worker.
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // There is nothing to handle without an intent.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // IntentService runs these one at a time on its worker thread, so a load, an expand and a
        // save never overlap within one instance.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            // The 24-hour default applies only when the extra is absent.
            long timeStamp = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty file name fails at once, without trying a load.
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, timeStamp);
                // The load counts as cancelled if the cancel flag is set or either worker reports
                // cancelled. CANCELLED_LOADING then replaces whatever status loadPlaylist set. A
                // null playlist that was not cancelled still goes to broadcastPlaylistLoaded,
                // which sends NOT_LOADED with the STALE, NOT_FOUND or ERROR_LOADING status.
                if (!cancelled  && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // Broadcast whether the playlist has loaded
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works from the playlist in memory. Without one, it reports ERROR_EXPANDING
            // with no id.
            Playlist loaded = getLoadedPlaylist();
            if (loaded != null) {
                // The id is captured here so that error broadcasts name the playlist the expansion
                // started from.
                String ownerId = loaded.id;
                // Expand the resources of the playlist and get the result
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =  intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null file name passes this check. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = 
                    (!"".equals(filename) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                boolean cancelReported = false;
                // This is set by a cancel received in onStartCommand before the expansion starts.
                if (cancelled) {
                    // A cancel has been received, so nothing is expanded
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    cancelReported = true;
                } else {
                    // OK, actually perform the expansion
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = 
                            new Playlist.PlaylistExpander(
                                loaded.id,
                                loaded.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);

                            // The new playlist takes its metadata from the loaded one, and only
                            // the tracks come from resources.
                            playlistExpander.author = loaded.author;
                            playlistExpander.imageUrl = loaded.imageUrl;
                            playlistExpander.album = loaded.album;
                            playlistExpander.genre = loaded.genre;

                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over a built playlist, which is then neither
                // broadcast nor saved.
                if (cancelReported) {
                    // The cancel has already been reported
                } else if (playlistExpander == null 
                    || !playlistExpander.isCancelled()) {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, ownerId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is called before the broadcast replaces the loaded playlist, so
                        // AudioService gets the playlist that was expanded from.
                        AudioService.onPlaylistExpanded(loaded);

                        // Broadcast confirmation that playlist has expanded
                        broadcastPlaylistExpanded(playlist);

                        // Saving follows the broadcast, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ownerId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist checks the loaded playlist and the name itself, including null.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            savePlaylist(getLoadedPlaylist(), fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
            // waiting in the queue behind the current job. The cancel intent is still queued by
            // super, but onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            } 
        } 
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast message that service has confirmed successful saving 
     * of a playlist.
     * @param fileName 
     */
    private void broadcastPlaylistSaved(final String fileName) {
        // Fire confirmation intent back to main app
        Intent intent = new Intent();
        // LocalBroadcastManager delivers only within this app's process.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast message telling whether a playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        // Fire result intent back to main app
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The new playlist is stored before sending, so receivers calling getLoadedPlaylist
            // see it.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name tells receivers why the playlist did not load.
            intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast message that service has confirmed successful expansion 
     * of a playlist.
     * @param newPlaylist
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            // Fire confirmation intent back to main app
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(newPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an error message about a particular playlist.
     * @param playlistId
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // Fire error intent back to main app
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and id are added only when known, so receivers must allow either one to be
        // absent.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the playlist is loading or expanding.
     * @param context 
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // These checks read the preference copy of the status, so they work without a running
        // service instance.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Save a status value to shared preferences.
     * 
     * @param key the preference key
     * @param value the status to store
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                edit.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because the broadcasts that follow read status.name() from it.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
}
