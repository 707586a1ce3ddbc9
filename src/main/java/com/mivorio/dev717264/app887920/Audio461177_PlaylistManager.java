/*
 * Loads, expands and saves one audio playlist on the service's worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE one at a time, in
 * the order they arrive. A loaded or expanded playlist goes into the static currentPlaylist, which
 * later EXPAND and SAVE requests read. Each status change goes through setStatus, which also
 * writes it to private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks work without a service instance. CANCEL is caught in onStartCommand on the main thread,
 * where it sets flags and cancels the current loader or expander so the worker's checks see it.
 */
package com.mivorio.dev717264.app887920;

import android.annotation.SuppressLint;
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461177_PlaylistManager extends IntentService {
	/**
	 * Holds the last status set; only setStatus assigns it, and the error and not-loaded
	 * broadcasts send its name. It is volatile since onDestroy reads it on the main thread while
	 * the worker writes it.
	 */
	private	volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	/**
	 * It is static, so it outlives a service instance. The loaded and expanded broadcasts and
	 * setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	private	static Playlist							currentPlaylist;
	/**
	 * Each load or save replaces this loader, so onStartCommand and onDestroy only reach the most
	 * recent one.
	 */
	private	volatile Playlist.PlaylistLoader 		fileTask;
	private	volatile Playlist.PlaylistExpander		expandTask;
	/**
	 * Once a CANCEL sets this, it stays true for this instance, so any later LOAD or EXPAND it
	 * handles reports as cancelled.
	 */
	private	volatile boolean							cancelled;
	/**
	 * onCreate assigns this, and every broadcast helper uses it.
	 */
	private	LocalBroadcastManager			broadcaster;
	
    /**
     * Creates the service; the name passed on names its worker thread.
     */
    public Audio461177_PlaylistManager()
		{
		super("Audio461177_PlaylistManager");
		}
	
	/**
	 * Writes the status under the key "STATUS" with a blocking commit, so a loadStatus call made
	 * right after sees it.
	 */
	private	void	setStatus(PlaylistStatus s)
		{
		status = s;
		saveStatus("STATUS", s);
		}
	
	// Intent Actions received
	
	/**
	 * Creates an intent that makes this service load an audio playlist. If
	 * the service is already performing a task this action will be queued.
	 * A maximum age of 0 means the saved playlist never counts as stale.
	 *
	 * @see IntentService
	 */
	static	Intent	newLoadIntent(Context context, String playlistFileName) 
		{
		// Passing 0L explicitly overrides the one-day default that onHandleIntent uses when this
		// extra is absent.
		Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.action.LOAD", null, context, Audio461177_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
		}
	
	/**
	 * Saves whatever currentPlaylist holds; if that is null, savePlaylist reports ERROR_SAVING.
	 */
	private	void	handleActionSave(String playlistFileName) 
		{
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, playlistFileName);
		}
	
	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(String playlistFileName, long maxAge)
		{
		setStatus(PlaylistStatus.LOADING);
		Playlist pl = null;
		
		// A null or empty name fails at once with ERROR_LOADING, and no file is touched.
		if (null == playlistFileName || "".equals(playlistFileName))
			{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(playlistFileName, null);
			}
		else
			{
			pl = loadPlaylist(playlistFileName, maxAge);
			// Cancellation is checked after the load returns, and wins even if a playlist was
			// built. An expander cancelled by an earlier EXPAND also counts. When pl is null, the
			// status loadPlaylist left (for example STALE or NOT_FOUND) goes out in the not-loaded
			// broadcast.
			if (cancelled || (null != fileTask && fileTask.isCancelled()) || (null != expandTask && expandTask.isCancelled()))
				{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				}
			else if (null != pl)
				{
				if (null != pl)
					broadcastPlaylistLoaded(playlistFileName, pl);
				}
			else
				broadcastPlaylistNotLoaded(playlistFileName);
			}
		}
	
	// Intent Actions broadcast
	private	void	broadcastError(String playlistFileName, String playlistId)
	{
		// Receivers can tell which failure it was from the STATUS extra, and must handle FILENAME
		// or PLAYLIST_ID being absent, since each is added only when non-null.
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null)
			msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(msgIntent);
	}
	
	private void broadcastPlaylistLoaded(String playlistFileName, Playlist pl)
		{
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.broadcast.PLAYLIST_LOADED");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is published as current before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist gets it.
		currentPlaylist = pl;
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFileName);
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		broadcaster.sendBroadcast(msgIntent);
		}
	
	private void broadcastPlaylistExpanded(Playlist pl)
		{
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces currentPlaylist with the expanded copy before announcing it.
		currentPlaylist = pl;
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		broadcaster.sendBroadcast(msgIntent);
		}
	
	private void broadcastPlaylistSaved(String playlistFileName)
		{
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.broadcast.PLAYLIST_SAVED");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcaster.sendBroadcast(msgIntent);
		}
	
	private void broadcastPlaylistNotLoaded(String playlistFileName)
		{
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
		msgIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcaster.sendBroadcast(msgIntent);
		}
	
	// Playlist access
	private Playlist loadPlaylist(String playlistFileName, long maxAge)
		{
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (null != fileTask)
			try
			{
			// The time is taken before the file is read, so the age is measured from when the load
			// started.
			long systemTime = System.currentTimeMillis();

			fileTask.load(this, playlistFileName);

			// If the loader fails or is cancelled without throwing, status stays LOADING and null
			// is returned.
			if (!fileTask.isCancelled() && !fileTask.isFailed())
				{
				// Example: with maxAge 86400000 and a file stamped two days earlier, the
				// difference is 172800000, which is greater than maxAge, so the file is STALE and
				// null is returned.
				long timeDifference = systemTime - fileTask.timestamp;
				// A positive maximum age marks older (or future-dated) files as stale
				if (0L < maxAge
						&& (0 > timeDifference || maxAge < timeDifference))
					setStatus(PlaylistStatus.STALE);
				else
					{
					result = fileTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before handleActionLoad sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
					}
				}
			}
		catch (FileNotFoundException e)
		{
		// A missing file gives NOT_FOUND; any other IOException gives ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
		}
	
	static	PlaylistStatus	loadStatus(ContextWrapper contextWrapper)
		{
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		
		// Reads the same preferences file and key that saveStatus writes, and falls back to
		// UNKNOWN when nothing was saved. valueOf throws if the stored text is not a
		// PlaylistStatus name.
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.mivorio.dev717264.app887920.Audio461177.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (null != sharedPref && sharedPref.contains("STATUS"))
			{
			String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			plStatus = PlaylistStatus.valueOf(statusName);
			}
		
		return plStatus;
		}
	
	public static String getActionPrefix()
		{
		// The action and broadcast strings in this class start with this prefix; the extras use a
		// different one.
		return "com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.";
		}
	
	static	void	setCurrentPlaylist(Playlist pl)
		{
		currentPlaylist = pl;
		}
	
	static	boolean	isExpanding(ContextWrapper wrapper)
		{
		// Because it reads the saved status, the answer reflects the last status any instance
		// stored, even one that has been destroyed.
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
		}
	
	static	boolean	isLoading(ContextWrapper wrapper)
		{
		PlaylistStatus s = loadStatus(wrapper);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
		}
	
	static	boolean	isSaving(ContextWrapper wrapper)
		{
		PlaylistStatus s = loadStatus(wrapper);
		// EXPANDING counts as saving because an EXPAND may end with a save.
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
		}
	
	static	Playlist	getCurrentPlaylist()
		{
		return currentPlaylist;
		}
	
	@Override
	public void onCreate()
		{
		super.onCreate();
		// Must run before any intent is handled, since every broadcast helper uses broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
		}
	
	@SuppressLint("CommitPrefEdits")
	private	void	saveStatus(String key, PlaylistStatus s)
		{
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev717264.app887920.Audio461177.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (null != sharedPref)
			{
			// commit writes synchronously on the calling thread, which here is the worker.
			SharedPreferences.Editor editor = sharedPref.edit();
			
			if (null != editor)
				{
				editor.putString(key, s.name());
				editor.commit();
				}
			}
		}
	
	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
		{
		// A loader that is saving is left to finish. One that is loading is marked CANCELLED by
		// setting its state directly, and any pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING)
			{
			if (null != fileTask && (fileTask.isPending() || fileTask.isRunning()))
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		
		if (null != expandTask && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		
		super.onDestroy();
		}
	
	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.action.LOAD".equals(action))
				{
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				handleActionLoad(playlistFileName, maxAge);
				}
			else if ("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.action.EXPAND".equals(action))
				{
				// EXPANDING is set first, so for the whole expansion, including any save after it,
				// both isLoading and isSaving return true.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				
				if (pl != null)
				{
				String id = pl.id;
				Playlist expanded = null;
				// Each id names a string-array resource read below; a missing extra gives 0.
				final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
				// An empty name turns off the save. A null name passes this test, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean save = (!"".equals( playlistFileName ) && intent.getBooleanExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// A CANCEL received earlier stops the expansion before any resources are read.
				if (cancelled)
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
					}
				else if (null != pl)
					{
					Resources res = getResources();
					if (null != res)
						{
						// The constructor takes only the id and title; the other metadata is
						// copied from pl just below.
						expandTask = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (null != expandTask)
							{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expandTask.description = pl.description;
							expandTask.imageUrl = pl.imageUrl;
							expandTask.author = pl.author;
							expandTask.link = pl.link;
							
							expanded = expandTask.addTracks(files, titles, 
									descriptions, trackTypes)
									.build();
							}
						}
					}
				
				// A cancel that arrives during the build wins, even if expanded is non-null.
				if (null != expandTask && expandTask.isCancelled())
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					}
				else if (null != expanded)
					{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, while the
					// broadcast and currentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(pl);
					
					if (null != expanded)
						broadcastPlaylistExpanded(expanded);
					
					// The save runs after the expanded broadcast, so PLAYLIST_SAVED or a save
					// error always comes after PLAYLIST_EXPANDED.
					if (save)
						savePlaylist(expanded, playlistFileName);
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					}
				}
				else
					{
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if ("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.action.SAVE".equals(action))
				{
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
				handleActionSave(playlistFileName);
				}
			else if ("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.action.CANCEL".equals(action))
				{
				// This is not handled. Use onStartCommand instead to receive and handle this action.
				}
			}
		}
	
	private void savePlaylist(Playlist pl, String playlistFileName)
		{
		// A null playlist, or a null or empty name, fails with ERROR_SAVING.
		if (null == pl || null == playlistFileName || "".equals(playlistFileName))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			}
		else
			{
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask means a later CANCEL or onDestroy targets this save.
			fileTask = new Playlist.PlaylistLoader(pl);
			if (null == fileTask)
				return;
			
			try
			{
			fileTask.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFileName);
			// Returning here skips the error report; only an IOException reaches the lines below.
			return; // NOTE:: RETURN HERE!
			}
			catch (IOException e)
			{
			e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			}
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect without
		// waiting behind queued work.
		if (null != intent)
			{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev717264.app887920.Audio461177.PlaylistManager.action.CANCEL".equals(action))
				{
				cancelled = true;
				
				if (null != fileTask)
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (null != expandTask)
					expandTask.cancel();
				
				stopSelf();
				}
			}
		
		// super still queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
		}
}
