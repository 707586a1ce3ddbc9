/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time. It reports each outcome through local broadcasts and a status value that it also persists
 * to SharedPreferences for other components to read. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if too old, and keeps the result in the static
 * currentPlaylist. Expand and save both work on that static playlist, so they only succeed after a
 * load or setCurrentPlaylist has filled it. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the running loader or expander; the worker checks those flags after
 * each job.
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

public class Audio461183_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by all actions and broadcasts; getActionPrefix exposes it so receivers can
	 * match these intents.
	 */
	private static final String ACTION = "com.mivorio.dev717264.app887920.Audio461183.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.";
	/**
	 * The same preferences file name is used by saveStatus for writing and readStatus for reading,
	 * so the two stay in step.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461183.PlaylistManager";
	/**
	 * Action to load the playlist file named in an intent.
	 */
	private static final String ACTION_LOAD_PLAYLIST = ACTION + "action.LOAD";
	/**
	 * EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand and
	 * ignored by the worker.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = ACTION + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION + "action.CANCEL";
	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers in this process see
	 * them, and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_ERROR = ACTION + "broadcast.ERROR";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = EXTRA + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "extra.PLAYLIST_ID";	
	/**
	 * A long value: a load falls back to one day when it is missing, and a value of 0 or less
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "extra.MAX_AGE_MILLISECS";
	/**
	 * IDs of four string-array resources that the expand branch reads as parallel per-track
	 * fields.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA + "extra.STATUS";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread and read on the worker thread, so it is volatile for visibility.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus value; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the job the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio461183_PlaylistManager() {
		super("Audio461183_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this being set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is left alone; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// Don't stop the loader while a save is in progress.
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				// A null or empty name fails with ERROR_LOADING before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation arrives from another thread while the load runs, so all three
				// sources are checked once loadPlaylist returns.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored so that later expand and save intents can work on this playlist.
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadIntent);
					}
				} else {
					final Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
					// or still LOADING if the loader stopped or failed.
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(loadIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename;
				
				// A null value means nothing has been loaded or set yet, so expanding fails at
				// once.
				final Playlist arrayOfItems = Audio461183_PlaylistManager.currentPlaylist;
				if (arrayOfItems == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = arrayOfItems.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still lets saveAfterExpanding be true, but savePlaylist then
				// rejects it with ERROR_SAVING.
				saveAfterExpanding = ("".equals(filename))? false: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, arrayOfItems.id);
					return;
				} else if (arrayOfItems != null) {
					Resources res = getResources();
					if (res != null) {
						// The new expander takes the source playlist's id, title and other
						// metadata, and its tracks come from the four resource arrays.
						expander = new Playlist.PlaylistExpander(arrayOfItems.id, arrayOfItems.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = arrayOfItems.author;
							expander.link = arrayOfItems.link;
							expander.description = arrayOfItems.description;
							expander.imageUrl = arrayOfItems.imageUrl;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand during addTracks or
				// build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the pre-expansion playlist, and this happens before
					// currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(arrayOfItems);
					if (expandedPlaylist != null) {
						final Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandIntent);						
					}
					if (saveAfterExpanding) {
						// The save runs on the same worker call, after the expanded broadcast has
						// gone out.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever currentPlaylist holds is saved; savePlaylist handles null input.
				Playlist playlistToSave = Audio461183_PlaylistManager.currentPlaylist;
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlistToSave, filenameToSave);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job the
		// worker is already running; super still queues the cancel intent, which onHandleIntent
		// ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is stored before load starts so that a cancel can reach it mid-load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		PlaylistStatus statusIfError = PlaylistStatus.UNKNOWN;
		try {
			// The time is taken before loading, so the age is measured from when the load began.
			final long systemTimeMillis = System.currentTimeMillis(); 
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				// This is not an error, it's just been stopped.
				return null;
			}
			long fileTimeMillis = playlistFile.timestamp;
			long ageMillis = systemTimeMillis - fileTimeMillis;
			// With maxAge 86,400,000 and a file written 90,000,000 ms earlier, the age exceeds the
			// limit and the file is STALE; a timestamp in the future gives a negative age and is
			// also STALE; with maxAge 0 the check is skipped.
			if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				/* Consider file stale so don't use it */
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			statusIfError = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			statusIfError = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		// Reached only after an exception, so the playlist returned here is null.
		setStatus(statusIfError);
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, final String filenameToSave) {
		if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader now wraps the playlist being saved; status is SAVING here, so onDestroy will
		// not cancel it.
		playlistFile = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistFile == null) {
			return;
		} else {
			try {
				playlistFile.save(this, filenameToSave);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filenameToSave);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenameToSave, null);
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusName = PlaylistStatus.UNKNOWN.name();
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				statusName = pref.getString(PREF_STATUS, statusName);
			}
		}
		// Falls back to UNKNOWN when the key is absent; valueOf throws if the stored name is not a
		// constant of the enum.
		return PlaylistStatus.valueOf(statusName);
	}
	
	// Also stored in preferences so other components can read the current status.
	private void setStatus(PlaylistStatus value) {
		status = value;
		// The in-memory field and the stored preference are updated together, so broadcasts and
		// readStatus report the same value.
		saveStatus(PREF_STATUS, value);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);			
	}

	private void saveStatus(String pref, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status set just before the call, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(i);		
	}
	
	public static String getActionPrefix() {
		return ACTION;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio461183_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/* package */static boolean isLoading(ContextWrapper context) {
		// Reads the persisted status, so this works from any component without a reference to the
		// service.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/* package */static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/* package */static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static, so it outlives a service instance; it is the only place where a loaded playlist is
	 * kept between intents, and other classes can read or replace it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
}
