/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome twice: as a PlaylistStatus saved in SharedPreferences and as a local
 * broadcast. LOAD reads a file through Playlist.PlaylistLoader and, unless it is cancelled or too
 * old, stores the result in the static currentPlaylist. EXPAND builds a new playlist from that
 * current one plus tracks named by string-array resources, and may then save it. SAVE writes the
 * current playlist to a file. Cancellation arrives through onStartCommand on the main thread and
 * acts on the loader, expander and cancelled flag that the worker thread also reads, which is why
 * those fields are volatile. Static helpers let other components read the last status and the
 * current playlist without binding.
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

public class Audio461204_PlaylistManager extends IntentService {
    /**
     * Preference file shared by saveStatus, which writes on the worker thread, and the static
     * getStatus, which reads from any ContextWrapper.
     */
    static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461204.PlaylistManager";

    /**
     * Last status passed to setStatus. It is kept in memory as well as in preferences because
     * broadcastError and onDestroy read it directly, and onDestroy runs on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save. It is replaced on each request and read by
     * onStartCommand and onDestroy on the main thread so they can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the current EXPAND request, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE act on whatever LOAD or
     * setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared. After that, every later LOAD with
     * a filename, and every EXPAND with a current playlist, that this same instance handles ends
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Intent actions this service can handle.
     */
    static final String ACTION_LOAD = "com.mivorio.dev717264.app887920.Audio461204.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461204.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev717264.app887920.Audio461204.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461204.PlaylistManager.action.CANCEL";

    /**
     * Extras used to specify the context for the relevant intents
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";


    /**
     * Intent Broadcasts sent by this service.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    /**
     * Creates an intent that loads the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio461204_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check. Leaving the extra out would
        // instead give onHandleIntent's default of 86400000 ms.
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Unlimited

        return newIntent;
    }

    /**
     * Simple constructor.
     */
    public Audio461204_PlaylistManager() {
        super("Audio461204_PlaylistManager");
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename     - the file to load the playlist from.
     * @param maxAgeMillis - how old the file can be in milliseconds. Any older and it's judged to be stale.
     * @return the loaded playlist, or null if it wasn't loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before loading, so a CANCEL or onDestroy on the main thread can mark
        // it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age check compares the file timestamp with the moment
                // loading began.
                long thisMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null without setting a status. LOADING stays
                // in place, and the NOT_LOADED broadcast for a failed load then carries LOADING.
                if (!(loader != null &&
                        (loader.isCancelled() ||
                                loader.isFailed())
                )) {
                    // Example: with maxAgeMillis 5000, a start time of 10000 and a file timestamp
                    // of 4000, the difference is 6000, which is over the limit, so the status is
                    // STALE and the result is null. A timestamp after the start time gives a
                    // negative difference and also counts as stale. A maxAgeMillis of 0 or below
                    // skips the check.
                    long timeDiffMilliSecs = thisMillis - loader.timestamp;

                    // Check how old the file is.
                    if (maxAgeMillis > 0 && (timeDiffMilliSecs < 0 || timeDiffMilliSecs > maxAgeMillis)) {
                        // File is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Loaded Successfully
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns status for last playlist processing request.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when the file has no STATUS entry, for example before any request
        // has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // saveStatus stores the enum name. Enum.valueOf throws IllegalArgumentException
                // for a name that is not a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Matches the start of the literal ACTION_* strings; the BROADCAST_* names are built from
        // it.
        return "com.mivorio.dev717264.app887920.Audio461204.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads preferences rather than the status field, so it works from any component and still
        // reports the last request after the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // SAVING and EXPANDING both count because an EXPAND request may end by saving.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next EXPAND or SAVE will use. The field is static, so
        // this affects any service instance.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so nothing can be broadcast before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saver created by savePlaylist, so
        // it is not cancelled. Otherwise a pending or running load is marked cancelled directly
        // through its state field.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action first sets a progress status, so getStatus callers see LOADING, EXPANDING or
        // SAVING while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets 86400000 ms; createLoadIntent always puts 0,
                // meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a CANCEL can arrive on the main thread at any
                    // point during the load. Any of the three signals counts, including an
                    // expander left over from an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // setStatus runs first because broadcastError copies the current status
                        // into the broadcast.
                        broadcastError(filename, null);

                        return;
                    } else if (newPlaylist != null) {
                        // Use the local broadcast manager to broadcast
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current before sending, so receivers that react to the
                            // broadcast get the new playlist from getCurrentPlaylist.
                            currentPlaylist = newPlaylist;

                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING after a failed load.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field in the meantime.
                Playlist curList = currentPlaylist;

                if (curList != null) {
                    final String curPlaylistRootId = curList.id;

                    // Each resource ID defaults to 0 when its extra is absent; all four are passed
                    // to getStringArray below.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is true and the filename is not empty. A missing
                    // filename passes this test, because "".equals(null) is false, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveAfterFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curList.id);

                        return;
                    } else if (curList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current list's id and title and also
                            // gets its description, image, author and link, so those values are in
                            // place before build.
                            expander = new Playlist.PlaylistExpander(curList.id, curList.title);
                            if (expander != null) {
                                final String[] fileUrls = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = curList.description;

                                expander.imageUrl = curList.imageUrl;
                                expander.author = curList.author;
                                expander.link = curList.link;

                                // Do the actual expansion
                                newPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a CANCEL may cancel the expander while addTracks
                    // or build runs. Error broadcasts use curPlaylistRootId, the id captured
                    // before expansion.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled during expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylistRootId);

                        return;
                    } else if (newPlaylist != null) {
                        // New expanded playlist replaces the old.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives curList, the list before expansion; the expanded
                        // one becomes current just below.
                        AudioService.onPlaylistExpanded(curList);

                        // Use the local broadcast manager to broadcast
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so the stored status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveAfterFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curPlaylistRootId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current when this intent reaches the front of the
                // queue, not when it was sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent waits in the queue, so
        // a CANCEL acts at once rather than after the queued work.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued through the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to a local file.
     *
     * @param playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to local storage.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because an EXPAND with saving reaches this method without passing the
            // SAVE branch's setStatus.
            setStatus(PlaylistStatus.SAVING);

            // Stored in loader, so onDestroy sees SAVING and leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves playlist status so that it can be retrieved later.
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, then the preference: broadcastError reads the field, and
        // getStatus reads the preference.
        status = newStatus;

        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcasts successful save
     *
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        // Use the local broadcast manager to broadcast
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        newIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Saves the status in SharedPreferences so that it can be retrieved later.
     *
     * @param statusName
     * @param status
     */
    private void saveStatus(String statusName, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that usually follows it.
                editor.putString(statusName, status.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error details.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so callers set it with setStatus before calling this
        // method.
        String statusName = this.status.name();
        newIntent.putExtra(EXTRA_STATUS, statusName);
        // A null filename or id is left out, so receivers have to allow for missing extras.
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(newIntent);
    }
}
