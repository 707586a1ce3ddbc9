/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as isLoading can
 * query progress from any context without binding to the service. The loaded or expanded playlist
 * is kept in a static field that later SAVE and EXPAND requests read, so those requests succeed
 * only once a LOAD, an EXPAND or setCurrentPlaylist has filled it. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the loader or expander that the worker thread may be
 * running and stopping the service.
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

public class Audio461171_PlaylistManager extends IntentService {

	/**
	 * These volatile fields are written on the worker thread and read or changed by onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance: IntentService stops itself once its queue is
	 * empty, and the instance created for the next request still sees this playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio461171_PlaylistManager() {
		super("Audio461171_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes onHandleIntent accept the saved playlist however old it is, whereas a
	 * LOAD intent without this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.LOAD",
				null, context, Audio461171_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * recent enough; otherwise it returns null with the reason in status, except that a cancelled
	 * or failed load leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAgeMillis) {
	    fileHandler = new Playlist.PlaylistLoader();
		Playlist playlist = null;		
		if (fileHandler == null)
			return playlist;
		try {
			long currentTime = System.currentTimeMillis();
			fileHandler.load(this, inputFile);
			if (fileHandler.isCancelled() || fileHandler.isFailed())
				return playlist;			
			long fileDate = fileHandler.timestamp;
			// Age is measured from the moment before loading began; with the 86400000 ms default
			// and a file saved two hours earlier, age is 7200000, within the limit, so the result
			// is FRESH, while a timestamp in the future gives a negative age and counts as STALE
			// unless the limit is zero or less.
			long age = currentTime - fileDate;				
			// a max age of zero or less accepts any saved playlist
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				playlist = fileHandler.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else
				setStatus(PlaylistStatus.STALE);
		}  catch (FileNotFoundException e) {		
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus in any instance, and returns UNKNOWN before
	 * anything has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success sends PLAYLIST_SAVED; a null playlist, a null or empty filename or an IOException
	 * sets ERROR_SAVING and sends the error broadcast instead, whose STATUS extra carries that
	 * status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null)
				return;
			try {
				fileHandler.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		if (!success)
			broadcastError(filename, null);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // On shutdown a running or pending load is marked cancelled and a running or pending
        // expansion is cancelled; while the status is SAVING the loader is left alone so a write
        // in progress is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null 
        		&& (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.LOAD".equals(action)) {
		    	// Status is written before the filename is checked, so readers see LOADING even
		    	// for a request that fails at once.
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
		    	// The 86400000 ms default is 24 hours and applies only when the intent lacks the
		    	// extra; createLoadIntent always sets 0.
		    	long maxAgeMillis = intent.getLongExtra(
		    			"com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// A cancel flag on the service, the loader or the expander turns the outcome
		    		// into CANCELLED_LOADING even if a playlist was read.
		    		if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) 
		    				&& (expandTask == null || !expandTask.isCancelled())) {
		    			if (playlist != null) {
		    				if (playlist != null) {
					    		Intent broadcast = new Intent();
			    				broadcast.setAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
	    						broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
	    						broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
					    	}
		    			}
		    			else {
		    				// Without a playlist the STATUS extra tells receivers why: STALE,
		    				// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
		    				// failure.
		    				Intent broadcast = new Intent();
		    				broadcast.setAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
		    				broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
		    				broadcastManager.sendBroadcast(broadcast);
		    			}
		    		}
		    		else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
		    		}
		    	}
		    }		    
		    else if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.EXPAND".equals(action)) {
		    	// Expansion builds a new playlist from the current one plus tracks taken from four
		    	// string-array resources whose IDs come from the intent.
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = currentPlaylist;
		    	Playlist newPlaylist = null;
		    	String playlistId = null;
		    	if (playlist != null) {
		    		playlistId = playlist.id;
			    	int filesResId = intent.getIntExtra(
			    			"com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra(
			    			"com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId = intent.getIntExtra(
			    			"com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int typesResId = intent.getIntExtra(
			    			"com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
			    	boolean saveAfterExpand = false;
			    	// A missing filename passes this check, so with SAVE_AFTER_EXPANDING set
			    	// savePlaylist is still reached and reports ERROR_SAVING.
			    	if (!"".equals(filename) && intent.getBooleanExtra(
			    			"com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
			    		saveAfterExpand = true;			    	
			    	// A CANCEL that arrived before this point aborts before any resources are
			    	// read.
			    	if (cancelled) {
			    		newPlaylist = null;
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		return;
			    	}
			    	else if (playlist != null) {
			    		Resources resources = getResources();
			    		if (resources != null) {
				    		// The expander copies description, shuffle and repeat modes, current
				    		// index and folder so the rebuilt playlist keeps the original's
				    		// settings and position.
				    		expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				    		if (expandTask != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] types = resources.getStringArray(typesResId);
				    			expandTask.description = playlist.description;
				    			expandTask.shuffleMode = playlist.shuffleMode;
				    			expandTask.repeatMode = playlist.repeatMode;
				    			expandTask.currentIndex = playlist.currentIndex;
				    			expandTask.folder = playlist.folder;
				    			newPlaylist = expandTask.addTracks(files, titles, descriptions, types).build();
				    		}
			    		}
			    	}
			    	// A cancel during addTracks or build takes precedence over a built playlist.
			    	if (expandTask != null && expandTask.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			    	else if (newPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		AudioService.onPlaylistExpanded(playlist);
			    		if (newPlaylist != null) {
				    		Intent broadcast = new Intent();
		    				broadcast.setAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes it.
							currentPlaylist = newPlaylist;
	    					broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
				    	}
			    		// Saving runs on the same worker thread after the PLAYLIST_EXPANDED
			    		// broadcast is sent, so that broadcast goes out before any PLAYLIST_SAVED
			    		// or error one.
			    		if (saveAfterExpand)
			    			savePlaylist(newPlaylist, filename);			    			
			    	}
			    	else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}		    		
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		    	}		    		
		    }
		    else if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.SAVE".equals(action)) {
		    	// SAVE writes whatever currentPlaylist holds; with none set, savePlaylist reports
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
		    	savePlaylist(currentPlaylist, filename);
		    }		    
		    else if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.CANCEL".equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		    
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
	        // This runs on the main thread as soon as the intent arrives rather than after queued
	        // requests, so it can interrupt the request the worker is handling.
	        if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;
	            if (fileHandler != null)
	            	fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expandTask != null)
	            	expandTask.cancel();
	            // Stopping the service leads to onDestroy, which repeats the cancel checks.
	            stopSelf();
	        }
	    }
	    // The superclass still queues the CANCEL intent; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds broadcastError and the preference feeds readStatus; callers set the status
	 * before broadcasting so the STATUS extra carries the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putPreference("STATUS", status);
	}
	
	private void putPreference(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev717264.app887920.Audio461171.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Either identifier may be null and is then left out; LOAD and SAVE errors pass the filename,
	 * EXPAND errors pass the playlist id.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
