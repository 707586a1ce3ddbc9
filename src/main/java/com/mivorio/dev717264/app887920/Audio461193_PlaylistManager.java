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

public class Audio461193_PlaylistManager extends IntentService {

	/**
	 * The broadcast manager used to send local broadcast intents.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Holds the playlist after it's loaded.
	 */
	private static Playlist loadedPlaylist;

	public Audio461193_PlaylistManager() {
		super("Audio461193_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file. If the service is already performing a task this action
	 * will be queued.
	 *
	 * @param context
	 *            the context in which this method is being used
	 * @param fileName
	 *            name of the file (e.g.: "playlist.zip")
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(context, Audio461193_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. The default of 24 hours
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Counts EXPANDING as loading too, and isSaving does the same.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			String status = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		
		return playlistStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Load the playlist.
	 *
	 * @param fileName
	 *            the name of the file to load the playlist from
	 * @param maxAgePermanentMillis
	 *            if greater than zero, the maximum accepted age of the file
	 */
	private Playlist loadPlaylist(String fileName, long maxAgePermanentMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel or failure, null is returned and the status stays as the caller set
				// it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A negative age (saved time in the future) counts as stale. Example: with a
					// max age of 86400000 and a file saved 90000000 ms ago, the status becomes
					// STALE.
					long age = now - loader.timestamp;
					if (maxAgePermanentMillis > 0
							&& (age < 0 || age > maxAgePermanentMillis)) {
						// file is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Serializes the given playlist
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param fileName
	 *            the name (and path if applicable) of the file (e.g.
	 *            "playlist.zip")
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Any missing argument or IOException leaves this false and ends in ERROR_SAVING plus an
		// error broadcast.
		Boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step. Each call blocks on a synchronous disk
	 * write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the message that an operation on the playlist failed, together
	 * with the current status.
	 * 
	 * @param fileName
	 *            If not null, the name (and path if applicable) of the file
	 *            (e.g. "playlist.zip") the operation was performed on
	 * @param playlistId
	 *            If not null, the id of the playlist concerned
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at send time, so setStatus must be called before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the message that the playlist has been saved.
	 * 
	 * @param fileName
	 *            The name (and path if applicable) of the file (e.g.
	 *            "playlist.zip")
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file is not cut off part way through.
		if (this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation may come from onStartCommand while loadPlaylist runs, so it is
					// checked only after the load returns.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						performLoadedAction(playlist, fileName);
					} else {
						// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so the rest of this branch works on one snapshot.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing id becomes 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four array ids are required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns off saving. A null name still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
	
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] filesArray = resources
										.getStringArray(filesResId);
								String[] titlesArray = resources
										.getStringArray(titlesResId);
								String[] descriptionsArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources
										.getStringArray(trackTypesResId);
	
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.genre = currentPlaylist.genre;
	
								playlist = playlistExpander
										.addTracks(filesArray, titlesArray,
												descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
	
					if (expander != null && expander.isCancelled()) {
						// the expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						// Passes the playlist as it was before expansion; loadedPlaylist is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(currentPlaylist);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast so receivers calling getLoadedPlaylist get the
						// expanded playlist.
						loadedPlaylist = playlist;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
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
				// Saves whatever is in the static playlist. If that is null, the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy instead of waiting its turn. stopSelf() destroys the service, and intents
		// still queued are not handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void performLoadedAction(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PREFIX
					+ "broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before the broadcast so receivers calling getLoadedPlaylist already see this
			// playlist.
			loadedPlaylist = playlist;

			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * Preferences file holding the last status, stored as the enum constant name.
	 */
	private static final String PREFERENCES = "com.mivorio.dev717264.app887920.Audio461193.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.mivorio.dev717264.app887920.Audio461193.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Used as an extra in the intent to indicate the name (and path if
	 * applicable) of the file (e.g. "myPlaylist.zip")
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";

	/**
	 * Used as an extra in the intent to indicate the maximum age of the
	 * playlist in milliseconds that will be deemed acceptable.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86400000 ms = 24 × 60 × 60 × 1000, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Used as an extra in the intent to indicate the playlist's resource Id of
	 * the array that contains filenames (e.g. "R.array.myFiles")
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Used as an extra in the intent to indicate the playlist's resource Id of
	 * the array that contains title text (e.g. "R.array.myTitles")
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Used as an extra in the intent to indicate the playlist's resource Id of
	 * the array that contains description text (e.g. "R.array.myDescriptions")
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Used as an extra in the intent to indicate the playlist's resource Id of
	 * the array that contains trackTypes text (e.g. "R.array.myTrackTypes")
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";

}
