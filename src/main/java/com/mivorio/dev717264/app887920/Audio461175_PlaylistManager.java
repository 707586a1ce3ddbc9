/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it, each chosen by the
 * intent action. Results go out as local broadcasts. Each status change is also committed to
 * shared preferences so other components can query it through the static is/read helpers. The
 * loaded or expanded playlist lives in a static field, so expand and save act on whatever a prior
 * load, expand or setCurrentPlaylist left there. A cancel intent is intercepted in onStartCommand
 * and flags the running loader or expander, which the worker checks after each long step.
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

public class Audio461175_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD   = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.action.EXPAND";
	
	private static final String BROADCAST_ERROR           = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED     = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Every action and broadcast name starts with this prefix; the extra keys use a different one.
	 */
	private static final String QUALIFIER = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager.";
	/**
	 * Preferences file whose single "STATUS" key mirrors the status field.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461175.PlaylistManager";
	
	private static final String EXTRA_FILENAME                = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                  = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist outlives each short-lived service instance; replaced only by a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand and onDestroy on the main thread while onHandleIntent reads it on
	 * the worker thread, hence volatile like the fields below.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	static public String getActionPrefix() {
		return QUALIFIER;
	}

	public Audio461175_PlaylistManager() {
		super("Audio461175_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, since it only tests age when
	 * maxAgeMillis is above 0. Intents without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio461175_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
		
	}

	/**
	 * Carries the status field as it stands at the call, so callers set the failure status first.
	 * A null filename or id is left out rather than sent as null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any onHandleIntent call, since every outcome is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins even over a successful load: the result is dropped and
				// CANCELLED_LOADING reported.
				if(cancelled || (fileLoader != null && fileLoader.isCancelled()
					|| (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only here, after the cancellation check,
						// so a cancelled load keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader reported failure without throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// midway through expansion.
				final Playlist importedPlaylist = currentPlaylist;
				if(importedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = importedPlaylist.id;
				// A missing extra yields resource id 0, so callers must supply all four array ids.
				final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, importedPlaylist.id);
					return;
				} else if(importedPlaylist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// Stored in the field before use so a cancel arriving now can reach it
						// through onStartCommand or onDestroy.
						expander = new Playlist.PlaylistExpander(importedPlaylist.id, importedPlaylist.title);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							final Playlist.PlaylistExpander playlistExpander = expander;
							// Playback state is copied across so the expanded playlist keeps the
							// same index, shuffle, repeat and position.
							playlistExpander.currentIndex = importedPlaylist.currentIndex;
							playlistExpander.shuffleMode = importedPlaylist.shuffleMode;
							playlistExpander.repeatMode = importedPlaylist.repeatMode;
							playlistExpander.position = importedPlaylist.position;
							
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build because cancel() can land while addTracks or build is
				// running.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(importedPlaylist);
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving the new playlist moves status on to SAVING, then SAVED or
					// ERROR_SAVING, so EXPANDED does not stay the final stored status.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent. The cancel intent is still passed on and later
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still saving is left alone so shutdown does not cut off a write. An
		// expander is cancelled in every status.
		if(status != PlaylistStatus.SAVING) {
			if(fileLoader != null) {
				if(fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null on every outcome except a fresh load. `now` is taken before the load so load
	 * time does not count as age. Example: a max age of 86400000 and a timestamp 90000000 ms
	 * before now give age above the max, so status becomes STALE. A timestamp in the future gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel the load while it runs.
		fileLoader = new Playlist.PlaylistLoader();
		if(fileLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if(!(fileLoader.isCancelled() || fileLoader.isFailed())) {
					final long age = now - fileLoader.timestamp;
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about fresh loads, not stale or failed ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than an instance field, so any component can call it
	 * without a service instance. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains("STATUS")){
				final String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename before touching storage. Otherwise it
	 * replaces fileLoader with one wrapping the playlist, so a cancel or onDestroy sees the saving
	 * loader rather than an old one.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if(fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the in-memory copy used in broadcasts and onDestroy, then persists it for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

}
