/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a LocalBroadcastManager broadcast. It also persists a status value in
 * SharedPreferences so that other components can query progress through the static helpers.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND builds a larger playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the playlist to a file. The static currentPlaylist
 * links the actions: a successful load or expand replaces it, while expand and save read it, so
 * they need an earlier load or setCurrentPlaylist. Cancellation arrives through onStartCommand on
 * the main thread, which flags the running loader or expander while onHandleIntent is still busy.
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

public class Audio461212_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast method dereferences it, so broadcasts are only
     * possible after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private preferences file holding the persisted status; readStatus and
     * persistStatus must use the same name to see each other's value.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys lack the Audio461212 segment that the action and broadcast names carry, so
     * getPackagePrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A value of zero or less disables the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";

    private static final String SHARED_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance for as long as the process lives, and it is
     * shared by the LOAD, EXPAND and SAVE paths.
     */
    private static Playlist currentPlaylist;


    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread; no
     * shown code clears it.
     */
    private volatile boolean cancelled;

    public Audio461212_PlaylistManager()
    {
        super("Audio461212_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so the file is accepted however old it is; without that extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness or I/O error. The cancel and failure
     * path leaves the status at the LOADING value set by the caller, while the other null paths
     * set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        storage = new Playlist.PlaylistLoader();

        if(null == storage)
            return null;

        try{
            // Taken before load, so the time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            storage.load(Audio461212_PlaylistManager.this,filename);
            if((storage.isCancelled()) || (storage.isFailed()))
            {
                return null;
            }

            // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // elapsed exceeds the limit and the result is STALE. A timestamp later than now gives
            // a negative elapsed value, which is also treated as STALE.
            long elapsedMilliseconds = now - storage.timestamp;
            if( (maxAgeMilliseconds > 0) && ((elapsedMilliseconds < 0)  || (elapsedMilliseconds > maxAgeMilliseconds)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = storage.createPlaylist(Audio461212_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        }catch(FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != prefs) {
            if (prefs.contains(SHARED_KEY_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the prefix of the action and broadcast constants, so callers can build those names
     * from it.
     */
    public static String getPackagePrefix()
    {
        return "com.mivorio.dev717264.app887920.Audio461212.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE operate on, without running
     * a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast that carries no playlist id.
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            String playlistId = null;
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, playlistId);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Storing the loader in the field lets onStartCommand mark it cancelled. onDestroy, by
        // contrast, skips it while the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);

        if(null == storage) return;

        try {
            storage.save(Audio461212_PlaylistManager.this,filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory value and the persisted copy together, so the static query helpers see
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SHARED_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        // commit writes synchronously on the worker thread, so a reader calling readStatus after
        // setStatus returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of error occurred; callers
     * therefore call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(null != filename)
            intent.putExtra(EXTRA_FILENAME,filename);
        if(null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so after a process restart they report the last
     * stored state, not live work.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so that a save in progress still finishes; any
        // pending or running load is marked cancelled.
        if((status != PlaylistStatus.SAVING) && (storage != null))
            if((storage.isPending()) || (storage.isRunning()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if((expander != null) && ((expander.isPending()) || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default of 86,400,000 ms (one day) applies; createLoadIntent
                // always sends 0 instead.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // The cancel flag from onStartCommand takes precedence even if loadPlaylist
                // returned a playlist.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if ((storage != null) && (storage.isCancelled()) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist == null) return;
                    Intent loadBroadcastIntent = new Intent();
                    loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadBroadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcastManager.sendBroadcast(loadBroadcastIntent);
                }else {
                    Intent loadBroadcastIntent = new Intent();
                    loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcastIntent.putExtra(EXTRA_STATUS,this.status.name());
                    loadBroadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(loadBroadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                Resources resources;
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared field once, so the rest of the expansion works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String playlistToExpandId = null;
                if(playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                }else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Missing extras default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four resource ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // a cancelled expansion stops here
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if(playlistToExpand != null) {
                    if((resources = getResources()) != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // addTracks or build runs.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.title);
                        if(null != expander) {
                            // The four arrays are passed to addTracks together, so their entries
                            // line up position by position.
                            String[] urls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackType = resources.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.description = playlistToExpand.description;
                            expander.genre = playlistToExpand.genre;
                            expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackType).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during the build discards the
                // result.
                if((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, not the expanded one;
                    // currentPlaylist is replaced just below.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist == null)
                        return;

                    Intent expandBroadcastIntent = new Intent();
                    expandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandBroadcastIntent);

                    // The save runs in the same onHandleIntent call, moving the status from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // Cancel intents still reach this queue because onStartCommand passes them to
            // super.onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                //we're handling this in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;

            if(storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
