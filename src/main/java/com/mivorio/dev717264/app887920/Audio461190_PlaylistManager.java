/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * keeps the shared in-memory playlist in a static field and mirrors every status change into
 * private shared preferences, so other components can poll progress through the static read
 * helpers without a service instance. A load reads a file through a PlaylistLoader and checks its
 * timestamp against a maximum age. An expand adds tracks from string-array resources to the
 * current playlist and can then save it, and a save writes the current playlist to a named file.
 * Each outcome goes out as a local broadcast carrying the status name and, when known, the
 * filename or playlist id.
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

public class Audio461190_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Name of the shared-preferences file whose STATUS_KEY entry holds the last status name
     * written by setStatus.
     */
    private static final String PREFS = "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager" + ".";
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887920.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Last status passed to setStatus; broadcasts copy its name, and onDestroy reads it to leave a
     * save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent expander and loader, volatile so a cancel issued on the main thread reaches the
     * object the worker thread is using.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +  "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio461190_PlaylistManager()
    {
        super("Audio461190_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, so a file saved long ago still
     * loads instead of being reported stale.
     */
    static Intent createLoadIntent(Context c, String localFilename)
    {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio461190_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, localFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers from any context
     * even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as saving too, since an expand request can end with a save.
     */
    static boolean isBusySaving(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(Audio461190_PlaylistManager.PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it waits in the worker queue,
     * so a cancel can mark the running loader and expander while onHandleIntent is busy. The
     * cancel intent is still passed on to the queue, where onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The expander is cancelled whatever the status is, while the loader is marked cancelled only
     * if it is still running or pending.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time; an action other than load,
     * expand or save does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so pollers see the service as
                // busy from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String localFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (localFilename != null && !"".equals(localFilename))
                {
                    Playlist playlist = loadPlaylist(localFilename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, using any of the
                    // three flags, so a cancelled load is reported as CANCELLED_LOADING through
                    // the error broadcast rather than as not loaded.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFilename, null);
                    }
                    else
                    {
                        // A null result without cancellation leaves the status at STALE, NOT_FOUND
                        // or ERROR_LOADING, or at LOADING if the loader reported failure, and
                        // receivers read it from EXTRA_STATUS.
                        if (playlist != null)
                            broadcastLoaded(localFilename, playlist);
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current != null)
                {
                    final String playlistId = current.id;
                    // A missing extra yields 0, which is not a valid resource id, so callers must
                    // supply all four array ids for getStringArray to succeed.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveWhenDone = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelRequested)
                    {
                        //  Asked to cancel while waiting in the queue, so don't start at all.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    }
                    else if (current != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // The expander is seeded with the current playlist's id, title, folder
                            // and track arrays before addTracks receives the four resource arrays.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null)
                            {
                                String[] paths = r.getStringArray(trackFilesResId);
                                String[] titles = r.getStringArray(trackTitlesResId);
                                String[] descs = r.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.folder = current.folder;
                                expander.trackFiles = current.trackFiles;
                                expander.trackDescriptions = current.trackDescriptions;
                                expander.trackTitles = current.trackTitles;
                                expander.trackTypes = current.trackTypes;
                                playlist = expander.addTracks(paths, titles, descs, trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                    // This check comes before the success branch, so a cancel that arrives from
                    // onStartCommand or onDestroy while build runs wins even when build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        // Don't go on once the expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // broadcastExpanded only replaces currentPlaylist afterwards.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null)
                            broadcastExpanded(playlist);
                        // The save runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveWhenDone)
                            savePlaylist(playlist, saveAsFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the request is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filenameToSaveInto = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenameToSaveInto);
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist sees
     * the new playlist.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * As with the expanded broadcast, currentPlaylist is replaced before receivers are told.
     */
    private void broadcastLoaded(String localFilename, Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String localFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise the loader is stored in the field while it writes, and onDestroy sees
     * the SAVING status and leaves it alone. An IOException from save ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filenameToSaveInto)
    {
        boolean error = false;
        if (playlist == null || (filenameToSaveInto == null || "".equals(filenameToSaveInto)))
            error = true;
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filenameToSaveInto);
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
                error = true;
            }
        }
        if (!error)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filenameToSaveInto);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveInto, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows it,
     * and a receiver calling readStatus sees the matching value.
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy the same.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * The status name comes from the field, so callers set the error status first; a null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The loader is kept in the field so onStartCommand and onDestroy can cancel it during load. A
     * cancelled or failed load returns null without changing the status.
     */
    private Playlist loadPlaylist(String localFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, localFilename);
                if (loader.isCancelled() || loader.isFailed())
                    playlist = null;
                else
                {
                    long age = now - loader.timestamp;
                    boolean stale = false;
                    //  A max age of zero or less means any age is accepted
                    if (maxAgeMillisecs > 0)
                    {
                        // Example: with a max age of 86400000 and a timestamp 90000000 ms before
                        // now, the age exceeds the limit and the file is STALE. A timestamp later
                        // than now gives a negative age and is also treated as stale.
                        if (age < 0 || age > maxAgeMillisecs)
                            stale = true;
                    }
                    if (stale)
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // A playlist is built only for a fresh file, and AudioService is told
                        // before the result is broadcast.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnx)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
