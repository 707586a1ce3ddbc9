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

/** This service handles loading, expanding and saving of playlists in a background thread
 */
public class Audio461192_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev717264.app887920.Audio461192.PlaylistManager.";
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev717264.app887920.PlaylistManager.extra.";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000. This is computed in int arithmetic and fits, because it is
	 * below 2,147,483,647, before it widens to long.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final long DEFAULT_MAX_AGE = MILLISECS_PER_DAY;	// 1 day 
	
	/** Use this action to load a playlist from a file. 
	 * You should set a {@link #EXTRA_FILENAME} extra with the name of the
	 * playlist file to load and an optional {@link #EXTRA_MAX_AGE_MILLISECS} to
	 * indicate how fresh the file must be. If you leave out the max age, a default is used.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Use this action to expand the current playlist with the tracks given in
	 * string array resources. 
	 *  
	 * When you use this action, you should provide the following extras:
	 * <ul>
	 * 	<li>{@link #EXTRA_FILES_RES_ID} the ID of the resource array with the files of the tracks.
	 *  <li>{@link #EXTRA_TITLES_RES_ID} the ID of the resource array with the titles of the tracks.
	 *  <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} the ID of the resource array with the descriptions of the tracks.
	 *  <li>{@link #EXTRA_TRACK_TYPES_RES_ID} the ID of the resource array with the types of the tracks.
	 *  <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} can be set to true if you want the
	 *  	playlist to be saved to {@link #EXTRA_FILENAME} once it is expanded. 
	 * </ul>
	 * A {@link #BROADCAST_PLAYLIST_EXPANDED} will be generated when playlist expansion
	 * is complete.
	 */  
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/** Used with {@link #ACTION_EXPAND}: whether the playlist is saved once it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** You can use this action to save the current playlist to the file given
	 * in {@link #EXTRA_FILENAME}.<br>
	 * Once the save is complete, a {@link #BROADCAST_PLAYLIST_SAVED} will be
	 * generated; if a problem occurs, a {@link #BROADCAST_ERROR} will be generated
	 * instead.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** You can use this to cancel a playlist load or expand 
	 * that is already in progress. The service is stopped as well.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** When any of the error notifications are sent as broadcasts, this
	 * extra will indicate the status of the manager at the time of
	 * the error.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/** When you use any of the playlist actions that take a filename
	 *  (i.e. those that read/write playlists), you must use this extra to provide the filename.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** When you call the {@link #ACTION_LOAD} action, use this extra to specify
	 * the maximum age of the file's last save. If the file is older, it is not
	 * loaded and the status becomes {@link PlaylistStatus#STALE}. A value of zero
	 * or less means there is no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/** You use this extra to get the ID of a playlist on receipt
	 * of a broadcast event, so that you know which playlist an event relates 
	 * to 
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** The ID of the string array resource with the track files, used by {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** The ID of the string array resource with the track titles, used by {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** The ID of the string array resource with the track descriptions, used by {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	/** The ID of the string array resource with the track types, used by {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/** The preferences file in which the manager persists its status.
	 */
	private static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0, 
			ACTION_PREFIX.length() - 1);
	
	/** When you use the {@link #ACTION_LOAD} action to load a playlist,
	 * if the playlist is valid a broadcast will be generated with this action. It
	 * carries the {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras. 
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** This broadcast is generated if a playlist action fails or is cancelled.
	 * It carries the {@link #EXTRA_STATUS} extra and, where known, the
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 
	
	/** If there is a problem loading a playlist (such as the file did not exist), this
	 * broadcast will be generated. It will have a {@link #EXTRA_FILENAME} field so that
	 * you can work out which playlist file did not load. 
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** When you send an {@link #ACTION_EXPAND} intent, and the service has successfully
	 * expanded the currently loaded playlist, an {@link Intent} will be broadcast with
	 * this action. It carries the {@link #EXTRA_PLAYLIST_ID} extra.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** When you send an {@link #ACTION_SAVE} intent, and the current playlist was
	 * saved OK to a file, a {@link #BROADCAST_PLAYLIST_SAVED} will be generated
	 * that will include a {@link #EXTRA_FILENAME} extra indicating the location of
	 * the saved file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * onHandleIntent writes this on the worker thread, while onStartCommand and onDestroy read it
	 * on the main thread, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * This is held in a field so that a cancel arriving on the main thread can mark an in-progress
	 * read or write as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * This is static, so the loaded or expanded playlist outlives a single service instance for as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * onStartCommand sets this on the main thread and the worker reads it. Nothing shown resets
	 * it.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 means no limit. The one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio461192_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}


	/** Load a playlist from a filename. If the last saved time is older than
	 * the given max age, the status becomes {@link PlaylistStatus#STALE} and no
	 * playlist is returned. A null return value indicates a problem getting
	 * the playlist.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAge) {
		// This is assigned before load() starts so that onStartCommand and onDestroy can reach it
		// mid-read.
		playlistFile = new Playlist.PlaylistLoader();  // So it can be cancelled
		Playlist p = null;
		if (playlistFile != null)
		try {
			// Example: with a max age of 86,400,000 and a file saved two days before now, the age
			// is 172,800,000, so the file is STALE. A negative age (saved time after now) is also
			// STALE when a limit is set.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			boolean cancelled = playlistFile.isCancelled() 
				|| playlistFile.isFailed();
			// A cancelled or failed load returns null without changing the status set by the
			// caller.
			if (cancelled) return p;

			long age = now - playlistFile.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// It's too old
				setStatus(PlaylistStatus.STALE);
			} else {
				// File is fresh enough. Use it
				p = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts it.
				AudioService.onPlaylistLoaded(p);

			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException must stay above IOException. It is a subclass, so the reverse
			// order does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}


	/**
	 * This reads the persisted value, not the field, so it works without a running service. It
	 * returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;	
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist ends in ERROR_SAVING and an error broadcast.
		// No write is attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a previous load, so a later cancel marks this
			// save instead.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change is persisted at once so the static is... checks read it from
	 * preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously. In the shown code it is only reached from the
				// worker thread.
				ed.commit();
			}
		}
	}

	/**
	 * This sends the current status, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(i);
	}


	public Audio461192_PlaylistManager() {
		super("Audio461192_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The three checks below read the persisted status, so they report the last state written even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING. Otherwise an active read or write is
		// marked cancelled before teardown.
		if ((status != PlaylistStatus.SAVING) 
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null 
				&& (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	/**
	 * Handles the received {@link Intent} for the load, expand and save actions.
	 * Cancelling is handled in {@link #onStartCommand(Intent, int, int)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so an invalid name still passes
			// through LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long mAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE);
			Playlist p = null;
			// but first, ensure that the filename is valid, since we won't
			// even be able to open the file if it isn't.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				p = loadPlaylist(filename, mAge);
				// Cancellation is checked after loadPlaylist returns. A cancelled read yields
				// null, and this branch reports it instead of NOT_LOADED.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null)
				{ if (p != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(p);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(i);
				}
					
				} else {
	        		Intent i = new Intent();
	        		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		i.addCategory(Intent.CATEGORY_DEFAULT);
	        		// This carries the status set by loadPlaylist: STALE, NOT_FOUND or
	        		// ERROR_LOADING. A failed load that was not cancelled leaves it at LOADING.
	        		i.putExtra(EXTRA_STATUS, status.name());
	        		i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is persisted first so isExpanding and the related checks report it while
			// the resources are read.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist p = getCurrentPlaylist();
			if (p != null) {
				String id = p.id;
				Playlist expanded = null;
				// Missing resource IDs default to 0. 0 is not a valid resource ID, so
				// getStringArray throws Resources.NotFoundException for it.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows save. savePlaylist then turns it into ERROR_SAVING.
				boolean save = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources r = getResources();
					if (r != null) { 

						// The builder is kept in a field so ACTION_CANCEL and onDestroy can cancel
						// it. It copies the metadata of the current playlist.
						playlistBuilder = new Playlist.PlaylistExpander(p.id, p.title);
						if (playlistBuilder != null) {
							String[] tuFiles = r.getStringArray(filesId);
							String[] tuTitles = r.getStringArray(titlesId);
							String[] tuDescs = r.getStringArray(descId);
							String[] tuTracks = r.getStringArray(typesId);
							playlistBuilder.description = p.description;
							playlistBuilder.imageUrl = p.imageUrl;
							playlistBuilder.author = p.author;
							playlistBuilder.genre = p.genre;
							expanded = playlistBuilder.
								addTracks(tuFiles, tuTitles, tuDescs, tuTracks).build();
						}
					}
				}
				
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent i = null;
					AudioService.onPlaylistExpanded(p);
					if (expanded != null) {
						i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast that
						// announces it.
						setCurrentPlaylist(expanded);
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				    	broadcaster.sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when its inputs are invalid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Already handled in onStartCommand()
		}
	}
	
		/**
		 * This runs on the main thread before the intent is queued, so a cancel reaches the
		 * running load or expand at once. The intent is still passed to super, and onHandleIntent
		 * ignores it.
		 */
		@Override public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
			{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
		

	}

}
