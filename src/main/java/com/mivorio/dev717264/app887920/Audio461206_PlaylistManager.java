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

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand instead, so it takes effect while a job is still running. Status is kept in
 * shared preferences so other components can read it through readStatus.
 */
public class Audio461206_PlaylistManager extends IntentService {

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Current status of loading, expanding or saving a playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Broadcast manager used to send intents to activities that wish to respond to these intents.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True if loading/expanding should be cancelled.
	 */
	private volatile boolean cancelled;
	
	//Playlist being loaded, saved, expanded; and the playlist that is currently loaded.
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.Audio461206.PlaylistManager";

	/**
	 * Available actions
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887920.Audio461206.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";			//Load a playlist from a file.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";		//Add items to the current playlists (from arrays of items in the resources).
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";			//Save current playlist to a file for next time.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		//Stop loading of playlists.

	/**
	 * Broadcast intent actions
	 */
	private static final String INTENT_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String PLAYLIST_LOADED = INTENT_PREFIX + "PLAYLIST_LOADED";				//Playlist loaded from file.
    public static final String PLAYLIST_NOT_LOADED = INTENT_PREFIX + "PLAYLIST_NOT_LOADED";		//Playlist not loaded from file.
    public static final String PLAYLIST_SAVED = INTENT_PREFIX + "PLAYLIST_SAVED";				//Playlist saved.
    public static final String PLAYLIST_EXPANDED = INTENT_PREFIX + "PLAYLIST_EXPANDED";			//Playlist expanded.
    public static final String ERROR = INTENT_PREFIX + "ERROR";									//Some error happened.

	/**
	 * Extended data associated with intents
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887920.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";					//Filename of playlist to load or save.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	//Maximum age of a cached load file. If older than this, it is not loaded.
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";			//ID of resource array containing URLs of files to add.
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";			//ID of resource array containing titles for items to add.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";//ID of resource array containing descriptions for items to add.
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	//ID of resource array containing track type for items to add.
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";						//Status at time of broadcast.
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";				//ID of playlist that was loaded or expanded.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	//If set in an Intent to expand, then the expanded playlist will be saved to EXTRA_FILENAME.

	/**
	 * Construct a new playlist manager. This is called automatically by the android OS.
	 */
	public Audio461206_PlaylistManager() {
		// Names the worker thread.
		super("Audio461206_PlaylistManager");
	}
	
	/**
	 * Create an intent to ask the playlist manager to load from a filename
	 * @param baseContext activity/context in which to do this
	 * @param filename name to load the playlist from
	 * @return the Intent to send to execute this process
	 */
	static Intent createLoadIntent(Context baseContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD).setClass(baseContext, Audio461206_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a file of any age. Without this extra, onHandleIntent uses a
		// default of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

    /**
     * Load a playlist from a file, unless it is older than the given maximum age.
     * @param filename name of the playlist file
     * @param maxAgeMillisecs maximum age of the file; 0 or less accepts any age
     * @return the loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the file's age is measured from the start of the load.
                long startAtMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: start 10,000, lastModified 4,000 gives 6,000 ms. That is fresh for
                    // any maximum of 6,000 or more. A negative age (file newer than the start)
                    // counts as stale unless the maximum is 0 or less.
                    long timeSinceFressness = startAtMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (timeSinceFressness >= 0 && timeSinceFressness <= maxAgeMillisecs)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);						//Pass playlist to Audio service.
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the file is stale, missing, unreadable or cancelled. The status set above
        // tells which.
        return playlist;
    }

	/**
	 * Read the current status of the playlist manager.
	 * @param context to read status from to work out playlist status
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String status = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * Find the prefix used on all intent actions when using this class.
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(toSave);
            
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		//If it gets this far there has been an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds this instance's broadcasts. The preference is what readStatus sees from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Called automatically by the OS
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called automatically by the OS
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called by superclass IntentService when an intent arrives.
	 * @param intent specifying which action to take.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Each branch sets its status first, so readers of the preference see the work as in
			// progress.
			if (ACTION_LOAD.equals(action)) {
				//Load a playlist.
				setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename == null || "".equals(filename)) {
					//No filename, no load - fail fast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					
					// CANCEL can arrive on the main thread during the load, and cancellation wins
					// even if a playlist was built.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING) so receivers can tell why.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				//Expand the current playlist using data in arrays in resources.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
				// Local copy so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					String idOnSuccess = oldPlaylist.id;

					// All four IDs are required. 0 is not a valid resource ID, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filenameAfterExpanding) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					//If not cancelled, add to playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistBuilder != null) {
								String files[] = resources.getStringArray(filesID);
								String titles[] = resources.getStringArray(titlesID);
								String descriptions[] = resources.getStringArray(descriptionsID);
								String trackTypes[] = resources.getStringArray(trackTypesID);
								//Start the builder with the oldPlaylist contents.
								playlistBuilder.trackFiles = oldPlaylist.trackFiles;
								playlistBuilder.trackTitles = oldPlaylist.trackTitles;
								playlistBuilder.trackDescriptions = oldPlaylist.trackDescriptions;
								playlistBuilder.trackTypes = oldPlaylist.trackTypes;
								//And add files to this.
								expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel from onStartCommand takes precedence over any expanded result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idOnSuccess);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							//Let the audio service know the playlist was expanded
							AudioService.onPlaylistExpanded(oldPlaylist);
							
							//Broadcast change
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers see the expanded
								// playlist.
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							//Save if required
							if (saveAfterExpanding) {
								// Runs after the PLAYLIST_EXPANDED broadcast, so listeners get
								// that first, then PLAYLIST_SAVED or ERROR. The final status
								// becomes SAVED or ERROR_SAVING.
								savePlaylist(expanded, filenameAfterExpanding);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, idOnSuccess);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				//Save the current playlist for next time.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				//Already handled in onStartCommand.
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the time of the call, so callers set the status before
		// broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously. Every caller of setStatus runs on the worker
				// thread, so the main thread is not held up.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so this works from any component, whether or not the service is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Process the intent to stop a playlist load in progress.
	 * @param intent to process: CANCEL cancels the running loader and expander and stops the service.
	 * @param flags OS flags
	 * @param startId OS identifier for this call
	 * @return as the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread at once.
		// onHandleIntent would queue it behind the running job.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//When cancelled, stop loading or expanding any playlist.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
