/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step passes through setStatus, which
 * keeps the latest PlaylistStatus in a volatile field and in shared preferences, so the static
 * getStatus helpers can read it from other components. A loaded or expanded playlist becomes the
 * static current playlist just before its broadcast, and expand and save both start from that
 * current playlist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the running loader or expander and stops the service.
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

public class Audio461196_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	/**
	 * Maximum accepted age of a playlist file in milliseconds; 0 or less turns the age check off,
	 * and onHandleIntent uses 24 hours when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared preferences file that holds the persisted status under KEY_STATUS.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager";
	
	public static final String KEY_STATUS = "STATUS";

	/**
	 * Set to true by a cancel request on the main thread and read on the worker thread, hence
	 * volatile; load and expand check it after their work to report a cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Latest status, read by the broadcast helpers for EXTRA_STATUS and by onDestroy on the main
	 * thread; assign it through setStatus so the persisted copy stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio461196_PlaylistManager() {
		super("Audio461196_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist requested
		// through createLoadIntent loads whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static, so it is shared by every instance of the service; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it, and expand and save read it as their input.
	 */
	private static  Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio461196_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	

	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// The local broadcaster needs the service context, so it is taken here; every broadcast
		// helper sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Returns a playlist only when the loader ends neither cancelled nor failed and the file
     * passes the age check; otherwise it returns null with status STALE, NOT_FOUND, ERROR_LOADING
     * or, on cancel or failure, still the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the file's age is measured against the
                // start of the load.
                long now = System.currentTimeMillis();
                loader.load(Audio461196_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is STALE, and so is one stamped in the future,
					// which gives a negative age.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
                }
            }
            catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	// ### EXPANDER

	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onDestroy() {
		// Stop a running loader unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel playlist expansion
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so loads, expansions and saves do not overlap; each load,
	 * expand and save branch sets its starting status first and ends by broadcasting the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over the result, so a playlist that loaded just
					// before a cancel is still reported as an error with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING, or for a failed loader,
						// in which case the status sent is still LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four resource ids must name a string array; an absent extra
					// gives 0, and Resources.getStringArray throws Resources.NotFoundException for
					// an id it cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so a save can still be requested;
					// savePlaylist then ends it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
	        				expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
		        			if (expander != null) {
	        					String[] arrayOfAudioFiles = resources.getStringArray(filesResId);
	        					String[] arrayOfTitles = resources.getStringArray(titlesResId);
	        					String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
	        					String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);
	        					// Playback state is copied from the base playlist so the expanded
	        					// playlist keeps the same index, shuffle and repeat modes,
	        					// position and folder.
	        					expander.currentIndex = basePlaylist.currentIndex;
	        					expander.shuffleMode = basePlaylist.shuffleMode;
	        					expander.repeatMode = basePlaylist.repeatMode;
	        					expander.position = basePlaylist.position;
	        					expander.folder = basePlaylist.folder;
	        					expandedPlaylist = expander.addTracks(arrayOfAudioFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
		        			}
						}
					}
					// A cancel that arrives during addTracks or build is detected here and wins
					// over any playlist already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
					        // Runs on this same worker thread after the expanded broadcast, saving
					        // the playlist that broadcastPlaylistExpanded has just made current.
					        savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename makes savePlaylist end with
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand
			}
		}
	}

	// Commands are sent through startService() and then onHandleIntent()
	// These are processed asynchronously, only one at a time.
	// onStartCommand() is processed immediately, used to stop the running work.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These flags act on the request running now, since onHandleIntent would reach
				// this queued cancel intent only after that request returns.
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
		// The cancel intent is still passed on and queued, and onHandleIntent's cancel branch
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN when none is stored; the stored text
	 * goes through PlaylistStatus.valueOf, so it must be one of that enum's constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Audio461196_PlaylistManager.KEY_STATUS)) {
			String name = settings.getString(Audio461196_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion ends in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set with a filename.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	// ### LOADER

	private volatile Playlist.PlaylistLoader loader;

	private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that a receiver calling getCurrentPlaylist gets this playlist; the
		// intent itself carries only the filename and id.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// Playlist file could not be loaded
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why the load gave no playlist, for example STALE or
		// NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// Saving status to persistent memory
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * The filename and playlist id are added only when not null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name()); // Loading, Expanding, Saving
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A successful save returns early after SAVED and its broadcast; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, and onDestroy leaves it running while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio461196_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
