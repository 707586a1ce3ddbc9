/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. The working playlist lives in the
 * static sCurrentPlaylist, so it outlasts a single service instance. Expand and save both read it,
 * so a load or setCurrentPlaylist call has to come first. Every status change is also written to
 * SharedPreferences, which lets other components poll getStatus, isLoading or isBusy. A cancel
 * request is handled in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks between steps.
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

public class Audio461200_PlaylistManager extends IntentService {
    
    /**
     * Action strings that onHandleIntent dispatches on. ACTION_CANCEL is also examined in
     * onStartCommand, so it takes effect while an earlier request is still running.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.action.LOAD"; 
    private static final String ACTION_EXPAND =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.action.CANCEL";
    
    /**
     * Used as the SharedPreferences file name. With a trailing dot it is the prefix that every
     * action and broadcast name here starts with.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager";
    /**
     * Preference key that holds the PlaylistStatus constant's name().
     */
    private static final String PREFS_STATUS =
            "STATUS";
    
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds. If the extra is absent, onHandleIntent falls back to one
     * day; a value of 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Resource ids of the four string arrays that an expand request reads. A missing extra comes
     * back as 0.
     */
    private static final String EXTRA_FILES_RESID =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESID =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS";
    
    /**
     * Boolean extra that asks for the expanded playlist to be saved to EXTRA_FILENAME once it is
     * built.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev717264.app887920.Audio461200.PlaylistManager.broadcast.ERROR";
    
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static, so a later service instance still sees it. Successful loads, successful expansions
     * and setCurrentPlaylist write it; expand and save read it.
     */
    private static Playlist sCurrentPlaylist;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * In-memory copy of the last persisted status. broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand. The load path checks it after reading, and the
     * expand path checks it before building.
     */
    private volatile boolean cancelled;
    
    public Audio461200_PlaylistManager() {
        super("Audio461200_PlaylistManager");
    }
    
    // builds an intent that loads a playlist file into sCurrentPlaylist
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);           
        // A max age of 0 makes loadPlaylist skip the age check, so intents built here accept a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    // replaces the current playlist held by the service
    static void setCurrentPlaylist(Playlist playlist) {
    	sCurrentPlaylist = playlist;
    }
    
    // gets the prefix shared by this service's action and broadcast names
    public static String getPrefix() {

        return PREFS_NAME + ".";
    }
    
    /**
     * Returns UNKNOWN when there are no preferences or no status key has been stored yet. A stored
     * string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((sharedPref != null) && sharedPref.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    // Reads the playlist file; a file older than maxAge is rejected as stale (maxAge <= 0 disables the check).
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        // A new loader is made on every call and kept in the field so that a cancel request or
        // onDestroy can mark it CANCELLED while load runs.
        this.playlistFile = new Playlist.PlaylistLoader();
        if(this.playlistFile != null) {
            try {
                // The time is taken before the read, so the file's age is measured from when
                // loading started.
                long currentTime = System.currentTimeMillis();                   
                this.playlistFile.load(this, filename);

                // When the load is cancelled or fails, the playlist stays null and no status is
                // set, so the status keeps whatever value the caller set, such as LOADING.
                if((this.playlistFile.isCancelled()) || (this.playlistFile.isFailed())) {
                    // if it was cancelled don't read the playlist
                }else {
                    // Example: with a timestamp 1,000 ms before currentTime and maxAge 86,400,000,
                    // fileAge is 1,000 and the file counts as FRESH. A timestamp later than
                    // currentTime gives a negative age, which is STALE unless maxAge is 0 or less.
                    long fileAge = currentTime - this.playlistFile.timestamp;
                    if((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = this.playlistFile.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on the FRESH path. It gets the playlist before
                        // onHandleIntent stores it in sCurrentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
            
        return playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
        // Fetched once here so all broadcast helpers can share it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * When status is SAVING, the loader is left alone, because savePlaylist also keeps its loader
     * in playlistFile and cancelling it here would cancel the save. A pending or running expander
     * is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING)&&(this.playlistFile != null)&&
        		((this.playlistFile.isPending())||(this.playlistFile.isRunning()))) {
        	this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.playlistBuilder != null)&&
        		((this.playlistBuilder.isPending())||(this.playlistBuilder.isRunning()))) {
        	this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Called on the worker thread, one queued intent at a time, so the branches below never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the read so that isLoading reports true while the
				// file is being read.
				this.setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies only when the
				// extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                // With a null or empty filename nothing is read. The error broadcast then carries
                // only the status, because broadcastError leaves out a null filename.
                if((file == null) || ("".equals(file))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file, null);
				}else {
			    	Playlist playlist = loadPlaylist(file, maxAge);
	                // Cancellation is checked before the result, so a playlist that finishes
	                // loading just as a cancel arrives is dropped and reported as
	                // CANCELLED_LOADING.
	                if((this.cancelled)||
                        ((this.playlistFile != null) && (this.playlistFile.isCancelled()))||
                        ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))) {
	                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    this.broadcastError(file, null);
	                }else if(playlist != null) {
	            		if(playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // sCurrentPlaylist changes only when a load succeeds. A failed or
	                        // stale load leaves the previous playlist in place.
	                        sCurrentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, file);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        
	                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                }else {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if the loader itself cancelled or
                        // failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, file);
                        
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
	                }
				}
			}else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;

				// Reads the static field once so the whole expansion works from one source, even
				// if sCurrentPlaylist is replaced while it runs.
				Playlist sourcePlaylist = sCurrentPlaylist;

		    	Playlist playlist = null;
		    	
		    	if(sourcePlaylist != null) {
		    		playlistId = sourcePlaylist.id;
		    	
		    		// A missing id extra gives 0. Passing 0 to getStringArray below throws
		    		// Resources.NotFoundException.
		    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = (!"".equals(filename))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			    	// A cancel that arrives before expansion starts returns early, before any
			    	// expander is made, and reports the source playlist's id.
			    	if((this.cancelled)||(sourcePlaylist == null)) {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                    return;
			    	}else {
			    		if(sourcePlaylist != null) {
			    			final Resources res = this.getResources();
			    			if(res != null) {
			    				
				    			this.playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
				    			if(this.playlistBuilder != null) {
				    				
				    				final String[] filenames = res.getStringArray(filesResId);
				    				final String[] titles = res.getStringArray(titlesResId);
				    				final String[] descriptions = res.getStringArray(descriptionResId);
				    				final String[] trackTypes = res.getStringArray(trackTypesResId);
				    				
				    				// The new playlist takes its options, metadata, settings and
				    				// extras from the source, so only the track list changes.
				    				this.playlistBuilder.options = sourcePlaylist.options;
				    				this.playlistBuilder.metadata = sourcePlaylist.metadata;
				    				this.playlistBuilder.settings = sourcePlaylist.settings;
				    				this.playlistBuilder.extras = sourcePlaylist.extras;
				    				
					    			// The four arrays are passed side by side to addTracks, and
					    			// build() produces the expanded playlist.
					    			playlist = this.playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
				    			}
			    			}
			    		}
			    	}

	                // A cancelled expander takes priority over any playlist it produced, so that
	                // playlist is neither stored nor broadcast.
	                if((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                }else if(playlist != null) {
	                    this.setStatus(PlaylistStatus.EXPANDED);
		    			if(sourcePlaylist != null) {
		    				// AudioService receives the source playlist; the expanded one replaces
		    				// sCurrentPlaylist in the next step.
		    				AudioService.onPlaylistExpanded(sourcePlaylist);
		    			}
		            	if(playlist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    sCurrentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    
		                    this.localBroadcastManager.sendBroadcast(broadcastIntent);	            		
		            	}
		            	if(save) {
		            		// The save runs after the EXPANDED broadcast, so receivers get
		            		// EXPANDED first and then SAVED or ERROR_SAVING.
		            		this.savePlaylist(playlist, filename);
		            	}
	                }else {
	                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                }
		    	}else {
		    		// Without a current playlist there is nothing to expand, so the error goes out
		    		// with neither a filename nor a playlist id.
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
		    	}
			}else if(ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever sCurrentPlaylist holds at this point. A null playlist ends in
				// ERROR_SAVING.
				this.savePlaylist(sCurrentPlaylist, filename);
			}else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    
    /**
     * This runs on the main thread before super queues the intent, so a cancel reaches the running
     * loader and expander right away. The queued cancel intent does nothing later in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	if(this.playlistFile != null) {
            		this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if(this.playlistBuilder != null) {
            		this.playlistBuilder.cancel();
            	}
		        this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Needs a non-null playlist and a non-empty filename. Any missing input or IOException ends in
	 * ERROR_SAVING plus an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	Playlist sourcePlaylist = playlist;

        boolean saveSuccessful = false;

        if((sourcePlaylist != null) && (filename != null) && !"".equals(filename)) {
			// SAVING is set here as well because an expand-then-save request reaches this point
			// without going through ACTION_SAVE. onDestroy depends on this status to spare the
			// loader below.
			this.setStatus(PlaylistStatus.SAVING);
	
	    	// The save uses the shared playlistFile field, which replaces any loader left over
	    	// from an earlier load.
	    	this.playlistFile = new Playlist.PlaylistLoader(sourcePlaylist);
	    	if(this.playlistFile != null) {
	    		try {
	                this.playlistFile.save(this, filename);
	                
	                saveSuccessful = true;
            	}catch (IOException e) {
            		e.printStackTrace();
            	}
	    	}
		}
		if(saveSuccessful) {
	    	this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
		}else {
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
		}
	}

    /**
     * Keeps the field and the persisted preference in step, so broadcasts and getStatus report the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	this.saveStatus(PREFS_STATUS, status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status can be
                // read as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * The status name comes from the field that the caller has just set, so receivers can tell
	 * which step failed. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	

	// provides a method for other activities to check whether this service is busy
    static boolean isExpanding(ContextWrapper contxt) {
		return getStatus(contxt) == PlaylistStatus.EXPANDING;       
    }
	
	// provides a method for other activities to check whether this service is busy
    static boolean isLoading(ContextWrapper contxt) {
		final PlaylistStatus status = getStatus(contxt);
		// isLoading counts LOADING or EXPANDING, while isBusy below counts SAVING or EXPANDING but
		// not LOADING.
		return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);       
    }
	
	// provides a method for other activities to check whether this service is busy
    static boolean isBusy(ContextWrapper contxt) {
		final PlaylistStatus status = getStatus(contxt);
		return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);       
    }
    
    
}
