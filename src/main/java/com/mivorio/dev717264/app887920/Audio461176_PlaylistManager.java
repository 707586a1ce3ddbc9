/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * picking the branch from the intent's action. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can read progress from any context. A loaded or expanded playlist is kept in a static
 * field that save and expand later read. Results go out as local broadcasts. A cancel intent is
 * handled in onStartCommand on the main thread, where it sets a flag and stops any running loader
 * or expander.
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

public class Audio461176_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887920.Audio461176.PlaylistManager."; 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A value of 0 turns the age check off in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses ONE_DAY_IN_MILLIS.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS_KEY = "STATUS";
	
	private static final String PREF_NAME = "com.mivorio.dev717264.app887920.Audio461176.PlaylistManager";
	/**
	 * 24*60*60*1000 = 86,400,000, which fits in int arithmetic before it is widened to long.
	 */
	private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Every outgoing broadcast adds this category, so receivers must list it in their filters to
	 * match.
	 */
	static final String CATEGORY = "android.intent.category.DEFAULT";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by onStartCommand and polled on the worker thread; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;

	public Audio461176_PlaylistManager() {
		super("Audio461176_PlaylistManager");
	}
	
	/**
	 * Sets max age to 0, so the loaded playlist is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461176_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished and passed the age check, and sets status
	 * FRESH. Otherwise it returns null, and status becomes STALE, NOT_FOUND or ERROR_LOADING. If
	 * the loader is cancelled or failed without throwing, status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		PlaylistStatus errorStatus = null;
		
		if (this.loader != null) {
			try {
				// Taken before load() runs, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				if (!(this.loader.isCancelled() || this.loader.isFailed())) {
		            long age = (now - this.loader.timestamp);

		            // Example: maxAgeMillis 86,400,000 and age 90,000,000 gives STALE. A negative
		            // age, meaning the timestamp is ahead of now, also counts as stale.
		            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
		            	// playlist is too old
	                    setStatus(PlaylistStatus.STALE);
		            } else {
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
		            }
				}			
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; both leave
				// the result null.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
									
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
        }
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written. setStatus stores enum names under this key,
	 * and valueOf turns them back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so cancellation can reach it, but onDestroy skips the cancel while
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);	
		
		if (this.loader != null) {
			try {				
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(CATEGORY);

	    intent.putExtra(EXTRA_FILENAME, filename);
	    
	    this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(CATEGORY);
	    
	    // add custom extras
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	
	    this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Runs before any onHandleIntent call, so every broadcast helper can rely on
		// broadcastManager being set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread, possibly while the worker is still busy. It marks the loader
	 * cancelled unless a save is in progress, and cancels a pending or running expander.
	 */
	@Override
	public void onDestroy() {
		// interrupt loader if you can
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// interrupt expander if you can
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	static boolean isExpanding(ContextWrapper service) {
		return (readStatus(service) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper service) {
		PlaylistStatus saved = readStatus(service);

		return ((saved == PlaylistStatus.LOADING) || (saved == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper service) {
		PlaylistStatus saved = readStatus(service);

		return ((saved == PlaylistStatus.SAVING) || (saved == PlaylistStatus.EXPANDING));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Status is LOADING before the filename is checked, so an empty filename moves it
			// straight to ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// This catches a cancel that arrived during the load: the onStartCommand flag, or
				// a loader marked cancelled by onStartCommand or onDestroy.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}
				
				if (playlist != null) {
					// broadcast successful load
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(CATEGORY);

						// expose current playlist to rest of app (read-only)
						currentPlaylist = playlist;
						// add custom extras
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
					// LOADING if the loader failed without an exception.
					Intent notLoadedIntent = new Intent();
					
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(CATEGORY);
					
					// add custom extras
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The static playlist is saved. If nothing was loaded it is null, and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a local copy so the whole expand works on one playlist even if the static
				// field changes.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// Each id extra must name a string-array resource; when an extra is missing it
					// defaults to 0, which names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename with the flag true gives true, because "" does not
					// equal null. The later save then fails its filename check and ends in
					// ERROR_SAVING.
					final boolean saveAfter = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						expandedPlaylist = null;
						return;
					} else if (playlist == null) {
						expandedPlaylist = null;
					} else {						
						Resources res = getResources();
						if (res == null) {
							expandedPlaylist = null;
						} else {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								//preserve playlist metadata that may not be in arrays
								this.expander.title = playlist.title;
								this.expander.type = playlist.type;
								this.expander.folder = playlist.folder;
								this.expander.order = playlist.order;
								
								// The four arrays are handed to addTracks together, and build()
								// produces the expanded playlist. Title, type, folder and order
								// are copied from the source playlist first.
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled by onStartCommand or onDestroy while
					// addTracks ran. That check wins over a built result.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion. The
						// static field is replaced with the expanded one only after this call.
						AudioService.onPlaylistExpanded(playlist);

						// broadcast expanded playlist
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							
							// add action, category and playlist id
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(CATEGORY);
							// expose current playlist to rest of app (read-only)
							currentPlaylist = expandedPlaylist;
							// add custom extras
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							this.broadcastManager.sendBroadcast(expandedIntent);						
						}
						
						// The save runs after the EXPANDED broadcast, so status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist was loaded; the error broadcast then carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}			
	}

	
	/**
	 * Called on the main thread for every start request, so a cancel takes effect while the worker
	 * is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// interrupt loader if you can
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// interrupt expander if you can
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();				
			}
		}
		
		// The intent is still passed on to the work queue, so a cancel also reaches
		// onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
