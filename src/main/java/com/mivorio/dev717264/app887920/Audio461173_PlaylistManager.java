/*
 * Runs playlist jobs in the background, one intent at a time on the IntentService worker thread:
 * LOAD reads a playlist file, EXPAND builds a full playlist from string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome goes out as a local broadcast whose action
 * starts with getActionPrefix(). Every step records a PlaylistStatus through setStatus, both in
 * the volatile field and in private SharedPreferences, so other components can poll it via
 * readStatus and the is* helpers. EXPAND and SAVE take their input from the static
 * currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * caught on the main thread in onStartCommand and sets flags that the worker checks after its load
 * or expand finishes.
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

public class Audio461173_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true in this class; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Its name() is copied into the STATUS extra of error and not-loaded broadcasts, so it must be
     * set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any single service instance for as long as the process lives, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio461173_PlaylistManager() {
        super("Audio461173_PlaylistManager");
    }

    /**
     * The prefix for all action and broadcast intents.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887920.Audio461173.PlaylistManager.";
    }

    /**
     * Update the current playlist object for this session.
     *
     * @param playlist The new playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the last status of the PlaylistManager.
     *
     * @param context The Context to read values from;
     * @return The last status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref
                = context.getSharedPreferences("com.mivorio.dev717264.app887920.Audio461173.PlaylistManager",
                Context.MODE_PRIVATE);
        // If the key is absent the result stays UNKNOWN; a stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context The Context to use to read the value.
     * @return True if the contained playlist is in the process of being expanded but is not complete.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The Context to use to read the value.
     * @return True if the contained playlist is in the process of being loaded or expanded
     *         but is not complete.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The Context to use to read the value.
     * @return True if the contained playlist is in the process of being saved or expanded but is
     *         not complete.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Create an Intent that will load a playlist file.
     *
     * @param context The context the intent will start from.
     * @return The completed Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio461173_PlaylistManager.class);
        i.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the freshness check in loadPlaylist, so any readable file is
        // accepted; an intent without this extra gets the 86400000 ms (one day) default in
        // onHandleIntent.
        i.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save also uses the loader field, so it is left alone when the status is
        // SAVING; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with an earlier intent instead of waiting
            // behind it. The intent is still passed to super and reaches onHandleIntent, where it
            // does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so pollers can briefly see
                // LOADING even for an invalid request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null filename gives a broadcast with no FILENAME extra, because broadcastError
                // skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that loaded while a
                // cancel arrived is thrown away and currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // broadcast the playlist loaded event
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // broadcast the playlist not loaded event
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader reported failure without
                    // throwing.
                    broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The unexpanded playlist is the one stored by an earlier LOAD or by
                // setCurrentPlaylist.
                Playlist unexpandedPlaylist = Audio461173_PlaylistManager.getCurrentPlaylist();

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured now so the error broadcasts below can still name the
                // playlist.
                String idOfPlaylist = unexpandedPlaylist.id;

                // A missing resource-id extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, but savePlaylist later rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                // A cancel that arrived before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = unexpandedPlaylist.author;
                            expander.link = unexpandedPlaylist.link;
                            expander.description = unexpandedPlaylist.description;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            // The four arrays are passed to addTracks as parallel lists, after the
                            // playlist's metadata has been copied onto the expander.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may have been cancelled from the main thread while addTracks was
                // running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, idOfPlaylist);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the unexpanded playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    if (playlist != null) {
                        // broadcast the playlist expanded event
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // Saving runs synchronously inside the same intent, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, idOfPlaylist);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = Audio461173_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
                // If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(playlistToSave, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error event
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, which is why every caller calls
        // setStatus first.
        broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    //region File methods

    private Playlist loadPlaylist(String filename, long maxAgeMillis){

        // Returns null on any failure; the stored status records which failure occurred.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so time spent loading does not count toward
                // the playlist's age.
                long currentTimeStamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Nothing usable was loaded.
                    return result;
                }

                // Example: with a max age of 86400000 and a loader timestamp 90000000 ms before
                // this time, the age of 90000000 exceeds the limit, giving STALE. A timestamp
                // later than this time makes the age negative and is also treated as stale.
                long loaderAge = currentTimeStamp - loader.timestamp;
                if (maxAgeMillis > 0 && (loaderAge < 0 || loaderAge > maxAgeMillis)) {
                    // The playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel or onDestroy arriving during the save acts
        // on this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //endregion

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the preference are updated together, so readStatus from another component
        // sees the same value this service uses in its broadcasts.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref
                = getSharedPreferences("com.mivorio.dev717264.app887920.Audio461173.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the worker moves to
                // its next step.
                editor.commit();
            }
        }
    }

    //region Broadcast methods

    private void broadcastPlaylistSaved(String filename) {
        // broadcast the playlist saved event
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    //endregion
}
