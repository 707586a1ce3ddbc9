/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in two places: a volatile
 * field and a private SharedPreferences file. The static readStatus helpers let other components
 * query the stored copy without a service instance. The playlist last loaded or expanded is held
 * in a static field, and EXPAND and SAVE work on it, so a LOAD or setCurrentPlaylist must come
 * first. Cancellation is handled in onStartCommand on the main thread, and onHandleIntent checks
 * the flag and the loader or expander state after each operation.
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

public class Audio461179_PlaylistManager extends IntentService
{
	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL does its work in onStartCommand and
	 * is a no-op once it reaches the worker queue.
	 */
	public static final String ACTION_LOAD =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
	 */
	public static final String PLAYLIST_LOADED_ACTION =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED_ACTION =
		"com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * These three extras appear on broadcasts; STATUS_EXTRA holds PlaylistStatus.name() read at
	 * send time.
	 */
	public static final String FILENAME_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	/**
	 * Request-only extras; the resource id extras are read with a default of 0 when absent.
	 */
	protected static final String MAX_AGE_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String FILES_RES_ID_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	protected static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts read it for
	 * STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist survives between service instances, since the IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * readStatus and saveStatus strip everything from the last '.' to form the preferences file
	 * name, so the trailing dot here is dropped from that name.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev717264.app887920.Audio461179.PlaylistManager.";
	}

	public Audio461179_PlaylistManager()
	{
		super("Audio461179_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept whatever timestamp the saved
	 * playlist has.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio461179_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, filename);
		result.putExtra(MAX_AGE_EXTRA, 0L); // Always gets fresh copy

		return result;
	}
	
	/**
	 * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist sees
	 * the new playlist; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(FILENAME_EXTRA, filename);
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
	}

	/**
	 * Carries whatever status loading ended in, e.g. STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		broadcast.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio461179_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age test. The loader is stored
     * in the field before loading so that onStartCommand and onDestroy can cancel it mid-load. If
     * the loader ends cancelled or failed, null is returned and the status is left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
	{
            Playlist result = null;
			loader = new Playlist.PlaylistLoader();
			if(loader != null) {
				try {
					// The time is taken before loading, so the time spent reading the file does
					// not count toward the playlist's age.
					long nowPlaylistLoader = System.currentTimeMillis();
					loader.load(Audio461179_PlaylistManager.this, filename);
					if(!loader.isCancelled() && !loader.isFailed()) {
						long age = nowPlaylistLoader - loader.timestamp;
						// Example: maxAge 86,400,000 and a timestamp two hours old give age
						// 7,200,000, which is fresh. A timestamp in the future gives a negative
						// age, which counts as stale unless maxAge <= 0.
						boolean playlistIsFresh = (maxAge <= 0 || (age >= 0 && age <= maxAge));
						
						if(playlistIsFresh) {
							result = loader.createPlaylist(Audio461179_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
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

            return result;
		}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the saving loader, so it is not marked cancelled
		// here; the expander below is cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, maxAge defaults to 24 h, which is 86,400,000 ms;
				// createLoadIntent always supplies 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);

					// Cancellation takes priority: even a successfully loaded playlist is then
					// reported as an error with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(result != null) {
						broadcastPlaylistLoaded(filename, result);
					} else {
						// A null result here means a stale, missing, failed or unreadable file,
						// and the broadcast carries that status.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand loaded playlist

				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs a non-empty filename and the flag; a null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// A cancel received before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander goes into the field before building so a cancel can
								// reach it. The old playlist's id, title, description, author,
								// imageUrl and genre carry over, and only the tracks come from the
								// four string arrays.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.imageUrl = oldPlaylist.imageUrl;
									expander.genre = oldPlaylist.genre;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked again after building, so a cancel during addTracks or build is
					// reported instead of the result.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread, moving the status from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * commit() in saveStatus writes synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status  = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
	 * loader field is replaced with a loader wrapping the playlist, and an IOException during save
	 * also ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist toSave, String filename) 
	{
		boolean error = false;
		if(toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if( loader != null) {
				try {
					loader.save(Audio461179_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow for
	 * either to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if(preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel interrupt work in
     * progress on the worker thread. The intent is still passed to super, so it is queued
     * afterwards and ignored by onHandleIntent.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * Null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
