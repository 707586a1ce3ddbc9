/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result only if its timestamp is within a maximum age. An
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can save it afterwards; a save writes the current playlist to a file. Successful
 * loads and expands replace the static currentPlaylist. Every setStatus call writes both the
 * volatile status field and private SharedPreferences, so the static is* helpers can read progress
 * from any context. Cancel requests arrive in onStartCommand on the main thread and set flags that
 * the worker checks after each long step.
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

public class Audio461174_PlaylistManager extends IntentService {
	/**
	 * Also serves as BROADCAST_PREFIX, so action and broadcast names differ only in their
	 * "action." or "broadcast." segment.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.";
	/**
	 * Name of the private preferences file where setStatus stores the status under the key
	 * "STATUS".
	 */
	static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461174.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PREFIX = ACTION_PREFIX;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	/**
	 * Static, so it outlives each service instance once its queue empties and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile; savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so this service instance reports any later load or
	 * expand as cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, unlike the one-day default used
	 * when the extra is missing.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio461174_PlaylistManager() {
		super("Audio461174_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Signal to the threads that we've been asked to stop (the loader only while not saving)
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist stores its writer in this same loader field, so skipping it while
			// SAVING lets a save in progress finish.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a worker that is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Signal to the threads that we've been asked to stop
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day).
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist lPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load returns because a cancel may have arrived during it;
					// the expander check covers an expand started earlier by this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null result covers not found, stale, I/O error and failed or cancelled
						// loads; the NOT_LOADED broadcast carries the status loadPlaylist left, so
						// receivers can tell these apart.
						if (lPlaylist != null) {
							if (lPlaylist != null) {
								final Intent respIntent = new Intent();
								respIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								respIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = lPlaylist;
								respIntent.putExtra(EXTRA_FILENAME, filename);
								respIntent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
								broadcastManager.sendBroadcast(respIntent);
							}
						} else {
							final Intent respIntent = new Intent();
							respIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							respIntent.putExtra(EXTRA_STATUS, status.name());
							respIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(respIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist lPlaylist = null;
				String playlistId = null;
				// Reads the static once into a local so a concurrent setCurrentPlaylist cannot
				// change the source halfway through the expansion.
				final Playlist fPlaylist = currentPlaylist;
				if (fPlaylist != null) {
					playlistId = fPlaylist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (fPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// the lines below copy its artist, image, album, folder and genre.
							expander = new Playlist.PlaylistExpander(fPlaylist.id, fPlaylist.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesId);
								final String[] titlesArray = resources.getStringArray(titlesId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesId);
								expander.artist = fPlaylist.artist;
								expander.imageUrl = fPlaylist.imageUrl;
								expander.album = fPlaylist.album;
								expander.folder = fPlaylist.folder;
								expander.genre = fPlaylist.genre;
								lPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked again after build because expander.cancel() may be called from the
					// main thread while tracks are being added.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (lPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(fPlaylist);
						if (lPlaylist != null) {
							final Intent respIntent = new Intent();
							respIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = lPlaylist;
							respIntent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
							broadcastManager.sendBroadcast(respIntent);
						}
						// Saving runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast, moving status through SAVING.
						if (save) {
							savePlaylist(lPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh;
	 * otherwise it returns null and leaves the reason in status, which stays LOADING after a
	 * failed or cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist lPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing to return
				} else {
					final long lastModified = loader.timestamp;
					final long ageMilliSecs = now - lastModified;
					// Example: with a limit of 86,400,000 ms and a timestamp one hour old, the age
					// is 3,600,000 ms and the playlist is FRESH. A timestamp in the future gives a
					// negative age and is STALE unless the limit is 0 or less.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						lPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(lPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return lPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in the shared loader field; onDestroy does not
	 * cancel that loader while status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String path) {
		final String filename = path;
		final Playlist fPlaylist = playlist;
		if (filename == null || "".equals(filename) || fPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again here because the expand path arrives with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(fPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(respIntent);
	}
	
	/**
	 * The status name tells receivers which stage failed; filename and playlist id are added only
	 * when non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent respIntent = new Intent();
		respIntent.setAction(BROADCAST_ERROR);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			respIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			respIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(respIntent);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so once this returns, readStatus in
	 * another context sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Counts EXPANDING as well as LOADING.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as well as SAVING.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
