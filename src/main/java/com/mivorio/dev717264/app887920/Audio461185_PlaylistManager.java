/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * picking the work by intent action. Results go out as LocalBroadcastManager broadcasts. Progress
 * is mirrored as a PlaylistStatus name in SharedPreferences, so any component with a context can
 * poll it through readStatus and the is* helpers. The static currentPlaylist is shared state: load
 * and expand results replace it, and expand and save read it, so they need an earlier load or
 * setCurrentPlaylist. Cancellation comes through onStartCommand on the main thread, which flips
 * volatile flags on the loader and expander while onHandleIntent runs.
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

public class Audio461185_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is assigned in setCurrentPlaylist and in
	 * the loaded and expanded broadcast helpers just before they send.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Name of the SharedPreferences file that holds KEY_STATUS; getPrefsPrefix returns it followed
	 * by a dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887920.Audio461185.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread replaces these per operation while onStartCommand and
	 * onDestroy read them on the main thread; they refer to the most recent load or save and the
	 * most recent expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared here, so it holds for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status; setStatus keeps the two equal, and the broadcasts
	 * report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;

	public static String getPrefsPrefix() {
	    return PREFS_NAME + ".";
	}
	    
	public Audio461185_PlaylistManager() {
		super("Audio461185_PlaylistManager");
	}
	
	/**
	 * A max age of 0 lets loadPlaylist accept a saved playlist of any age; an intent without the
	 * extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Audio461185_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null unless loading finishes, is not cancelled or failed, and passes the age test.
	 * Example: maxAge 86400000 and a timestamp 90000000 ms before t gives age 90000000, so the
	 * status is STALE and the result is null. A timestamp later than t gives a negative age, which
	 * is rejected whenever maxAge > 0. If the loader is cancelled or failed, the status stays as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// Taken before load so the age is measured from the start of this request.
				long t = System.currentTimeMillis();
				loader.load(this, path);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = t - loader.timestamp;
					// A max age of zero or less accepts a saved playlist of any age
					if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {		
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Reads persisted state rather than this instance's field, so it works from other
		// components; valueOf throws if the stored string is not a constant name.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if((prefs != null) && prefs.contains(KEY_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
			
	/**
	 * A null playlist or a null or empty path skips saving and falls through to ERROR_SAVING plus
	 * an error broadcast; an IOException reaches the same tail.
	 */
	private void savePlaylist(Playlist p, String path) {
		if((p != null) && (path != null) && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null)
				return;
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(path);
				// Returning here keeps a successful save from reaching the error tail.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents built without the extra;
				// createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);				
				if((path != null) && !"".equals(path)) {
					Playlist p = loadPlaylist(path, maxAgeMillis);
					// Any of three cancel sources counts: the service flag, the loader, or an
					// expander left over from an earlier expand in this instance.
					if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if(p != null) {
							broadcastLoadedPlaylist(p, path);
						}
						else {
							// A null result without cancellation reports the status set during
							// loading, for example STALE or NOT_FOUND.
							broadcastPlaylistNotFound(path);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot so a concurrent change to currentPlaylist does not alter
				// this expand.
				Playlist temp = currentPlaylist;
				if(temp != null) {
					final String playlistId = temp.id;
						
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save_after_expanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist p;
					if(!cancelled) {
						if(temp != null) {
							Resources resources = getResources();
							if(resources != null) {
								expander = new Playlist.PlaylistExpander(temp.id, temp.title);
								if(expander != null) {
									// The four resource arrays are handed together to addTracks;
									// the new playlist keeps the metadata copied from temp.
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] track_types = resources.getStringArray(track_types_res_id);
									expander.description = temp.description;
									expander.author = temp.author;
									expander.genre = temp.genre;
									expander.imageUrl = temp.imageUrl;
									p = expander.addTracks(files, titles, descriptions, track_types).build();						
								}
								else
									p = null;
							}
							else
								p = null;
						}
						else
							p = null;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
						p = null;
					}
					// A cancel that arrives while tracks are being added outranks a built result.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(p != null) {
						setStatus(PlaylistStatus.EXPANDED);									
						// AudioService receives the pre-expansion snapshot; currentPlaylist
						// becomes p only when the broadcast below runs.
						AudioService.onPlaylistExpanded(temp);
						if(p != null) {
							broadcastExpandedPlaylist(p);
						}

						if(save_after_expanding) {
							savePlaylist(p, filename);
						}
					}
					else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, path);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Makes the playlist current before sending, so receivers that call getCurrentPlaylist see it.
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String path) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, path);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotFound(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, path);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The filename and id extras are added only when non-null; receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(path != null)
			intent.putExtra(EXTRA_FILENAME, path);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}
				
	static boolean isExpanding(ContextWrapper context) {
		return
			(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading too; like the other helpers it trusts whatever status was last
	 * committed.
	 */
	static boolean isLoading(ContextWrapper context) {		
		PlaylistStatus s = readStatus(context);				
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);		
		// Reports true during EXPANDING as well, since an expand may end in a save.
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, an expander is cancelled whatever the status.
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
