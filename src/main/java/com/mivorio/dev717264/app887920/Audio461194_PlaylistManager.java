/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves a playlist, handling one queued intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus in the status field and in SharedPreferences,
 * so the static getStatus, isLoading, isSaving and isExpanding helpers can read it from any
 * ContextWrapper. Results go out as local broadcasts (loaded, not loaded, expanded, saved or
 * error) carrying filename, playlist id or status extras. Expand and save both work on the static
 * currentPlaylist, so a load or setCurrentPlaylist must come first. A cancel intent acts in
 * onStartCommand on the main thread, flagging cancellation and cancelling the live loader or
 * expander while a queued intent is still running.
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

public class Audio461194_PlaylistManager extends IntentService {

	// Actions handled by this IntentService.
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.";
	//
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancelling is done in onStartCommand rather than onHandleIntent, because a queued intent
	 * would only run after the current work had finished.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	//
	// Name of the SharedPreferences file holding the status.
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461194.PlaylistManager";
	//
	// Extras for ACTION_LOAD when starting or sending Intent.
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	//
	// Extras for ACTION_EXPAND when starting or sending Intent.
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the EXTRA_FILENAME extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//
	// Extra for loaded, expanded and error Broadcast Intents.
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
	//
	// Extra for not loaded and error Broadcast Intents.
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	//
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// Broadcast Intent sent by a playlist loading service upon failing to load the playlist.
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast Intent sent by a playlist loading service upon loading the playlist.
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Broadcast Intent sent by a playlist loading service upon expanding the playlist.
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// Broadcast Intent sent by a playlist loading service upon saving the playlist.
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Broadcast Intent sent by a playlist loading service upon failed or cancelled loading, expanding or saving.
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
    // LocalBroadcastManager to communicate service state.
	private LocalBroadcastManager broadcastManager;
	
	// Cancelled flag.
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	// Current loader and expander, kept so they can be cancelled.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread; loader is also reused for saving.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the status, used for the EXTRA_STATUS extra; it starts UNKNOWN for each
	 * new instance, while the SharedPreferences copy persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio461194_PlaylistManager() {
		super("Audio461194_PlaylistManager");
	}
	
	/** Helper method to create an intent to load or re-load a playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent sendIntent = new Intent(ACTION_LOAD, null, context, Audio461194_PlaylistManager.class);
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 makes loadPlaylist skip the staleness test, since that test requires maxAge >
		// 0.
		sendIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return sendIntent;
	} 
	
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * within maxAge; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING if the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Calculate playlist age to know whether it's fresh, stale or outdated.
				long lastUpdate = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = lastUpdate - loader.timestamp;
					// Example: maxAge 86400000 and a loader.timestamp 90000000 ms before
					// lastUpdate give age 90000000 > maxAge, so STALE; a timestamp later than
					// lastUpdate gives a negative age, also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	
	/**
	 * Reads the persisted status, so it works from any context, including while the service is not
	 * running; the stored text is a PlaylistStatus name written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper cw) { return getStatus(cw) == PlaylistStatus.EXPANDING; }
	
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, so during an expansion
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Create broadcast manager.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only loads are cancelled here; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Handlers for specific async operations.
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {

    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
				// Stored first so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
    			final String paramFilename = intent.getStringExtra(EXTRA_FILENAME);
    			// Intents without the extra get a one-day limit; createLoadIntent always passes 0
    			// for no limit.
    			final long paramMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (paramFilename == null || "".equals(paramFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(paramFilename, null);
    			} else {
	    			Playlist playlist = loadPlaylist(paramFilename, paramMaxAge);
	    			// A cancelled flag, a cancelled loader, or a cancelled expander left from an
	    			// earlier EXPAND all count as cancellation here.
	    			if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
	    				if (playlist != null) {
		    				currentPlaylist = playlist;
		    				if (currentPlaylist != null) {
		    					Intent broadcast = new Intent();
		    					broadcast.setAction(ACTION_PLAYLIST_LOADED);
		    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			        currentPlaylist = playlist;
		    			        broadcast.putExtra(EXTRA_FILENAME, paramFilename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			        broadcastManager.sendBroadcast(broadcast);
		    				}
	    				} else {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The name is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
		    				// loader failed or was cancelled without throwing.
		    				broadcast.putExtra(EXTRA_STATUS, status.name());
		    				broadcast.putExtra(EXTRA_FILENAME, paramFilename);
		    				broadcastManager.sendBroadcast(broadcast);
	    				}
	    			} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(paramFilename, null);
	    			}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the source fixed even if setCurrentPlaylist runs on
				// another thread during the expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String currentPlaylistId = sourcePlaylist.id;
					// Each of the four ids must name a string-array resource, and the arrays are
					// passed to addTracks as parallel lists; a missing extra yields 0.
					final int paramFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int paramTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int paramDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int paramTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String paramFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean paramSaveAfterExpanding = (!"".equals(paramFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, sourcePlaylist.id);
	    				return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
					            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					            if (expander != null) {
						            final String[] files = resources.getStringArray(paramFilesResId);
						            final String[] titles = resources.getStringArray(paramTitlesResId);
						            final String[] descriptions = resources.getStringArray(paramDescriptionsResId);
						            final String[] trackTypes = resources.getStringArray(paramTrackTypesResId);
						            // These fields are assigned from the source playlist, so the
						            // expanded playlist keeps its folder, options, metadata,
						            // extras and settings.
						            expander.folder = sourcePlaylist.folder;
					            expander.options = sourcePlaylist.options;
						            expander.metadata = sourcePlaylist.metadata;
						            expander.extras = sourcePlaylist.extras;
						            expander.settings = sourcePlaylist.settings;
						            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
						            				    .build();
					            }
							}
						}
					}
					// A cancel from onStartCommand during addTracks or build is detected here and
					// reported instead of the result.
					if ((expander) != null && (expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist; currentPlaylist is
							// replaced with the expanded one just below.
							AudioService.onPlaylistExpanded(sourcePlaylist);
		    				if (playlist != null) {
		    					Intent broadcast = new Intent();
		    					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			        currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			        broadcastManager.sendBroadcast(broadcast);
		    				}
		    				// The save runs on the same worker thread, moving the status from
		    				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
		    				if (paramSaveAfterExpanding) {
								savePlaylist(playlist, paramFilename);
		    				}
						} else {
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, currentPlaylistId);
						}
					}
				} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
				}
    		} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist; if it is null or the filename is missing or empty,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
    			final String paramFilename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, paramFilename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Handled in onStartCommand.
    		}
        }
	}
	
	// Save the specified playlist to the specified file, notifying its completion
	// through a Broadcast Intent.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader and stores it in the shared field, so a cancel
			// arriving during the save can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Set internal and SharedPreferences status.
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so a broadcast sent right after carries the new name; putStatus
		// uses commit, which writes synchronously, so getStatus sees the value once this returns.
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	// Broadcast that the playlist with the specified filename finished saving successfully.
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void putStatus(String newKey, PlaylistStatus newValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(newKey, newValue.name());
				prefsEdit.commit();
			}
		}
	}
	
	// Broadcast a failed or cancelled operation together with the current status.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
	        broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread while onHandleIntent may be busy, so setting the
				// volatile flag and cancelling the loader and expander lets the running work see
				// it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels again anything still
				// pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including the cancel, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
