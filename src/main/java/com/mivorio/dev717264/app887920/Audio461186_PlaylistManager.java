/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action. Loading reads a file and checks its age, expansion builds a new playlist
 * from the current one plus string-array resources, and saving writes the current playlist to a
 * file. The current playlist sits in a static field that outlives service instances. Each status
 * change is held in a volatile field and also persisted to SharedPreferences, so other components
 * can query it through the static helpers. Cancellation arrives through onStartCommand on the main
 * thread and flags the running loader or expander, which the worker checks after each step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461186_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process see them; each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME
            = "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * 86,400,000 ms is 24 hours; it applies only when a load intent has no max-age extra, and
     * createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread writes it while the main thread reads it in onDestroy;
     * broadcastError copies it into the STATUS extra, so it must be set before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Whichever loader or expander the worker created last; onStartCommand and onDestroy flag them
     * for cancellation from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL and never reset in this class, so once set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the current playlist survives the service being destroyed once its queue empties;
     * replaced on each successful load or expansion and read by ACTION_SAVE, ACTION_EXPAND and
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio461186_PlaylistManager() {
        super("Audio461186_PlaylistManager");
    }

    /**
     * Common prefix of every request and broadcast action string; the extra keys use a shorter
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887920.Audio461186.PlaylistManager.";
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio461186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancelled or failed; in the last two cases the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Captured before loading, so the time spent reading is not added to the age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;

                // Example: with maxAge 86400000 and a timestamp 90,000,000 ms old, age 90,000,000
                // exceeds 86,400,000, so the status becomes STALE and null is returned; a
                // timestamp later than now gives a negative age and is also stale. A zero or
                // negative maxAge skips the check.
                if (maxAgeMillisecs > 0) {
                    if (age < 0
                            || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when no service instance exists; an absent key gives UNKNOWN, and a stored name that is not
     * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(SP_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other components replace the current playlist, which a later ACTION_SAVE or
     * ACTION_EXPAND then uses.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end with
     * ERROR_SAVING and an error broadcast; only a completed save reaches SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // The saving loader replaces the loader field, so a cancel arriving during the
                // save flags this loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent is delivered, and every broadcast
        // method relies on this field.
        broadcastManager
                = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, which is left alone here; in any
        // other status a pending or running loader is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // Only intents that omit the extra get the one-day default.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist
                        = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading returns, so a cancel arriving mid-load is reported as
                // CANCELLED_LOADING rather than as a loaded or not-loaded result.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bc = new Intent();
                        bc.setAction(ACTION_PLAYLIST_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers reacting to the broadcast can fetch
                        // it with getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        bc.putExtra(EXTRA_FILENAME, filename);
                        bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    Intent bc = new Intent();
                    bc.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left behind, such as STALE or
                    // NOT_FOUND.
                    bc.putExtra(EXTRA_STATUS, status.name());
                    bc.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bc);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, so a load or a setLoadedPlaylist
                // call must come first.
                Playlist source = loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourceId
                        = source.id;
                // Any resource id extra that is absent reads as 0.
                final int filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename still passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(savePlaylistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                Playlist expandedPlaylist = null;

                // An earlier cancel stops expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the source id and title, copies the remaining
                        // metadata from the source, and builds a new playlist from the four string
                        // arrays.
                        expander = new Playlist.PlaylistExpander(source.id,
                                source.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.link = source.link;
                            expandedPlaylist
                                    = expander
                                    .addTracks(files, titles,
                                            descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives while tracks are added is detected only after build
                // returns, and the built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(source);

                    if (expandedPlaylist != null) {
                        Intent bc = new Intent();
                        bc.setAction(ACTION_PLAYLIST_EXPANDED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist here means a later ACTION_SAVE writes the
                        // expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        bc.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bc);
                    }

                    // Saving moves the status from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING and sends its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current, whether it came from a load, an expansion or
                // setLoadedPlaylist.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a cancel takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // The cancel intent is still passed to super below and so reaches onHandleIntent,
                // where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Persists each status synchronously with commit, so a getStatus call made by a broadcast
     * receiver already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SP_STATUS, status);
    }

    private void saveStatus(String key,
                            PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor
                    = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bc = new Intent();
        bc.setAction(ACTION_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    /**
     * The filename and playlist id extras are added only when given, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String source) {
        Intent ble = new Intent();
        ble.setAction(ACTION_ERROR);
        ble.addCategory(Intent.CATEGORY_DEFAULT);
        ble.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            ble.putExtra(EXTRA_FILENAME, filename);
        if (source != null)
            ble.putExtra(EXTRA_PLAYLIST_ID, source);
        broadcastManager.sendBroadcast(ble);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // LOADING and EXPANDING both count as loading.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING ? true : false);
    }
}
