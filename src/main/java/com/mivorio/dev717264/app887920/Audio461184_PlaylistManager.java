/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * LOAD reads a file through a PlaylistLoader and keeps the result in a static field, EXPAND builds
 * a new playlist from that kept playlist plus string-array resources, and SAVE writes the kept
 * playlist to a file. Every status change goes through setStatus, which sets the volatile field
 * and also writes it to private shared preferences, so the static isLoading-style checks can read
 * progress from any context. CANCEL is handled in onStartCommand on the main thread, where it
 * flags whatever loader or expander is running.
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

public class Audio461184_PlaylistManager extends IntentService
{
    private static final String  actionPrefix = "com.mivorio.dev717264.app887920.Audio461184.PlaylistManager.";
    private static final String  extraPrefix  = "com.mivorio.dev717264.app887920.PlaylistManager.";
    private static final String  prefsName    = "com.mivorio.dev717264.app887920.Audio461184.PlaylistManager";
    private static final String  LOAD         = actionPrefix + "action.LOAD";
    private static final String  EXPAND       = actionPrefix + "action.EXPAND";
    private static final String  SAVE         = actionPrefix + "action.SAVE";
    private static final String  CANCEL       = actionPrefix + "action.CANCEL";
    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this process get
     * them. Each one carries FILENAME, PLAYLIST_ID or STATUS extras, depending on the outcome.
     */
    private static final String  LOADED       = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String  NOT_LOADED   = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String  EXPANDED     = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String  SAVED        = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String  ERROR        = actionPrefix + "broadcast.ERROR";
    private static final String  FILENAME     = extraPrefix + "extra.FILENAME";
    private static final String  MAX_AGE_MS   = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String  FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String  TITLES_RES_ID= extraPrefix + "extra.TITLES_RES_ID";
    private static final String  DESCS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String  TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String  SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String  STATUS       = extraPrefix + "extra.STATUS";
    private static final String  PLAYLIST_ID  = extraPrefix + "extra.PLAYLIST_ID";
    /**
     * This is the shared-preferences key for the persisted status, which is separate from the
     * STATUS intent extra used in broadcasts.
     */
    private static final String  STATUS_KEY   = "STATUS";

    /**
     * The field is static, so it outlives each service instance: the kept playlist stays available
     * to getLoadedPlaylist and to later EXPAND or SAVE requests after the service stops.
     */
    static private Playlist loadedPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist. A LOAD intent
     * built without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filepath)
    {
        Intent intent = new Intent(LOAD, null, context, Audio461184_PlaylistManager.class);
        intent.putExtra(FILENAME, filepath);
        intent.putExtra(MAX_AGE_MS, 0L);
        return intent;
    }

    public Audio461184_PlaylistManager()
    {
        super("Audio461184_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return actionPrefix;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is missing, on an I/O error,
     * or when the file is stale. The cancelled and failed cases leave the status as LOADING. The
     * status is set to FRESH only when a playlist is actually created.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time taken before loading, used to judge the playlist's age
                long fileTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    boolean stale = false;
                    long ageMillisecs = fileTime - loader.timestamp;
                    // A non-positive max age skips this check, so a playlist of any age is
                    // accepted. Example: start at 10000 ms with loader.timestamp 4000 gives an age
                    // of 6000, which is stale with a max of 5000 and loaded with a max of 0. A
                    // timestamp later than the start gives a negative age, which is also treated
                    // as stale.
                    if (maxAgeMillisecs > 0)
                    {
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            stale = true;
                        }
                    }
                    if (!stale)
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it rebuilds the enum from the
     * name that saveStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is in preferences before
                // setStatus returns and readStatus sees it at once.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * STATUS carries the current status field, so callers call setStatus before sending. A null
     * filename or id is simply left out of the intent.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns true while expanding as well as while loading, because both make the kept playlist
     * unsettled.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while saving, because savePlaylist reuses the loader field for
     * writing, so a save in progress is left to finish.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
            && (expander.isPending() || expander.isRunning())
            )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long max_age_ms = intent.getLongExtra(MAX_AGE_MS, 86400000L);
                // A missing or empty filename goes to ERROR_LOADING with an ERROR broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, max_age_ms);
                    // Cancellation is checked first, so a playlist produced just before a cancel
                    // is discarded and not published.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The kept playlist is replaced only on success, so receivers of
                            // LOADED can fetch it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra(FILENAME, filename);
                            localIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // NOT_LOADED carries the status left by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent localIntent = new Intent();
                        localIntent.setAction(NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(STATUS, status.name());
                        localIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String defaultPlaylistId = null;
                // The static field is copied to a local, so a setLoadedPlaylist call during the
                // expansion does not change the source being read.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null)
                {
                    defaultPlaylistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(DESCS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not an empty string. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] tracktypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The source playlist's URL, regular expression and track defaults
                                // are copied onto the expander, so the built playlist inherits
                                // them.
                                currentExpander.playlistUrl = sourcePlaylist.playlistUrl;
                                currentExpander.regExp = sourcePlaylist.regExp;
                                currentExpander.defaultTrackType = sourcePlaylist.defaultTrackType;
                                currentExpander.defaultExpiresInSecs = sourcePlaylist.defaultExpiresInSecs;
                                // The four resource arrays are passed together to addTracks, and
                                // its result is chained straight into build.
                                playlist = currentExpander.addTracks(files, titles, descs, tracktypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, defaultPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, while the new playlist
                        // replaces loadedPlaylist below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            localIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast on the same thread, so its
                        // SAVED or ERROR broadcast always follows EXPANDED.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, defaultPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever loadedPlaylist holds at that moment. If nothing is held, the
                // result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The new loader is stored in the field so that onStartCommand can flag it during a cancel.
     * Success sets SAVED, sends the broadcast and returns early. Every other path, whether null
     * input, an empty filename or an IOException, falls through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // save expanded playlist to file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field is set before the value is persisted, so broadcasts built right afterwards and
     * readers of preferences both see the new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * at once instead of waiting behind queued work. The cancelled flag is only ever set to true,
     * so any intent this instance handles afterwards is reported as cancelled. The CANCEL intent
     * is still passed to super, and onHandleIntent ignores it when it comes up in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
