/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in memory and in private SharedPreferences, so other components can query
 * progress through the static readStatus helpers. A static currentPlaylist carries data between
 * actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so an expand or save needs
 * an earlier load or a setCurrentPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, where it sets flags that the worker checks after loading and around expanding.
 */
package com.mivorio.dev717264.app887920;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio461198_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent on the main thread; the worker checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; error and not-loaded broadcasts send its name, so it must be
	 * set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio461198_PlaylistManager() {
		super("Audio461198_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String url) {
		Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.LOAD", null,
            ctx, Audio461198_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", url);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the data is fresh
	 * enough. Otherwise it returns null and leaves the status as STALE, NOT_FOUND or
	 * ERROR_LOADING, or as LOADING when the loader reports cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try	{
                // The clock is read before the load, so the age is measured from the start of the
                // load.
                long currentTimeMs = System.currentTimeMillis();
                loader.load(Audio461198_PlaylistManager.this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMs = currentTimeMs - loader.timestamp;
					// With the one-day default of 86400000 ms, a timestamp two days old gives an
					// age of 172800000, which is STALE. A timestamp in the future gives a negative
					// age and is also STALE. A maxAgeMs of 0 skips this test entirely.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException nf)	{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, which holds because
			// writeStatus stores status.name().
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	public static String getKeyPrefix() {
		return "com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sets SAVING first. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an ERROR broadcast. Only a successful save ends in SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio461198_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers must run this before broadcastError, because that method reads the status field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null){
				ed.putString(field, status.name());
				// commit() writes synchronously, so a readStatus from another component sees the
				// new value as soon as setStatus returns.
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcast helpers can rely on this
		// manager being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.CANCEL".equals(action)) {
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
		
		// The CANCEL intent is still queued and reaches onHandleIntent, where no branch matches it
		// and nothing happens.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An expander is cancelled only while it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader is running and this is not a saving of a new playlist, so cancel the loader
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

			if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before any work starts, so isLoading reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS",
						TimeUnit.DAYS.toMillis(1));

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					
					// Cancellation is tested before the null result, so a cancelled load is
					// reported as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
						// Cancelled during loading or expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
						}

						return;
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING or LOADING.
						broadcastIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever LOAD or setCurrentPlaylist last stored.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // reads as 0.
                    int folderRes = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", 0);
                    int filenameRes = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
                    // A null filename still leaves save true; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
					if (cancelled) {
						// Because expandedPlaylist stays null, this status also stops the later
						// branch from overwriting it with ERROR_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (this.expander != null) {
                                    // Get the file, title, description and track type arrays
                                    String[] folderUrls = res.getStringArray(folderRes);
                                    String[] filenames = res.getStringArray(filenameRes);
                                    String[] descriptions = res.getStringArray(descriptionsRes);
                                    String[] trackTypes = res.getStringArray(typesRes);
                                    // Copy the playlist's details to the expander
                                    Playlist.PlaylistExpander pe = this.expander;
                                    pe.artist = playlist.artist;
                                    pe.album = playlist.album;
                                    pe.imageUrl = playlist.imageUrl;
                                    pe.genre = playlist.genre;
                                    pe.folder = playlist.folder;
                                    expandedPlaylist = pe.addTracks(folderUrls, filenames, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
					
					if (this.expander != null && this.expander.isCancelled()) {
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Here the expanded playlist replaces the loaded one as current, so a
                            // later SAVE intent writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
						
						// The save runs only after the expanded broadcast, so receivers hear about
						// the expansion before PLAYLIST_SAVED or the save error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// An error occurred while expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// No playlist is current, so no playlist id goes into the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; if it is null, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
