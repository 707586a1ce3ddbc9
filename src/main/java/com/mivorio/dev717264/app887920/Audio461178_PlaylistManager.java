/*
 * An IntentService that loads, saves and expands a playlist on its worker thread and reports each
 * outcome through local broadcasts. Requests arrive as intents whose action names are built from
 * getActionPrefix(), and onHandleIntent runs them one at a time. A cancel intent is caught earlier
 * in onStartCommand on the main thread. It sets flags and cancels the loader or expander, and the
 * worker checks these once its work returns. Every status change goes through setStatus, which
 * keeps it in a volatile field and writes it to shared preferences, so static helpers such as
 * isLoading can read it from any context. A successful load or expand replaces the static
 * currentPlaylist, which later save and expand requests read.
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

public class Audio461178_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives one service instance and is read by callers through getCurrentPlaylist.
   * It is written by setCurrentPlaylist and by the loaded and expanded broadcasts, and read as
   * input by SAVE and EXPAND.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile, like playlistExpander and cancelled, because the main thread reads or changes these
   * in onStartCommand and onDestroy while the worker replaces them.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  public Audio461178_PlaylistManager() {
    super("Audio461178_PlaylistManager");
  }
  
  /**
   * Prefix for every action and broadcast name. With its trailing dot removed, it also names the
   * shared-preferences file that holds the status.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.";
  }

  /**
   * The max age of 0 turns off the staleness test in loadPlaylist, which only applies when
   * maxAgeMillis > 0.
   */
  static Intent createLoadIntent(Context context, String menuFilename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio461178_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", menuFilename);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and in isSaving, so during an expand both return true.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The file name must match the one saveStatus writes, or this always reads UNKNOWN.
    final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                                                                 MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The broadcast helpers use this manager, so it must be set before any intent is handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load still pending or running is marked cancelled on shutdown. While the status is SAVING,
    // the save loader is left alone. An active expander is cancelled whatever the status.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
      if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because IntentService queues intents for one worker, so a cancel
      // would only reach onHandleIntent after the current request had finished.
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String menuFilename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
        // Without this extra the default is one day, 24*60*60*1000 = 86,400,000 ms.
        // createLoadIntent always sets 0.
        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
        if ((menuFilename == null) || "".equals(menuFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(menuFilename, null);
        } else {
          final Playlist playlist = loadPlaylist(menuFilename, maxAgeMillis);
          // Cancellation wins even if a playlist was loaded, so no loaded broadcast follows a
          // cancel.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(menuFilename, null);
          } else if (playlist == null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", menuFilename);
            broadcastManager.sendBroadcast(broadcast);
          } else { // playlist != null
            broadcastPlaylistLoaded(menuFilename, playlist);
          }
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String menuFilename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
        // SAVE writes the static currentPlaylist, not a playlist carried by the intent.
        savePlaylist(currentPlaylist, menuFilename);
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken once, so this run keeps using the same playlist even if currentPlaylist is
        // replaced meanwhile.
        final Playlist originalPlaylist = currentPlaylist;
        final String playlistId = (originalPlaylist != null) ? originalPlaylist.id : null;
        Playlist playlist = null;
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // All four resource IDs default to 0 when absent, and each is passed straight to
          // getStringArray.
          final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String menuFilename = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME");
          // An empty file name turns saving off. A null name passes this test, but savePlaylist
          // then rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(menuFilename)
                                             && intent.getBooleanExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else if (originalPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Stored in the field so that onStartCommand and onDestroy can cancel this build
              // while it runs.
              playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.author = originalPlaylist.author;
                expander.description = originalPlaylist.description;
                expander.link = originalPlaylist.link;
                expander.imageUrl = originalPlaylist.imageUrl;
                // The four arrays are handed over together, and the result carries the original
                // playlist's id, title, author, description, link and image URL.
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins even when build() returned a playlist.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the original playlist. broadcastPlaylistExpanded then makes
            // the expanded one current, before any save.
            AudioService.onPlaylistExpanded(originalPlaylist);
            broadcastPlaylistExpanded(playlist);
            if (saveAfterExpanding) {
              // Saving happens after the expanded broadcast, so receivers see the expansion before
              // the saved or error broadcast.
              savePlaylist(playlist, menuFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  private void broadcastPlaylistSaved(String fileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistLoaded(String menuFilename, Playlist playlist) {
    if (playlist != null) {
      final Intent broadcast = new Intent();
      broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist
      // gets this playlist.
      currentPlaylist = playlist;
      broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", menuFilename);
      broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      final Intent broadcast = new Intent();
      broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which step failed. The file name and playlist ID are
    // added only when non-null.
    broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Returns null when the load is cancelled, fails or is stale, or when the file is missing or
   * unreadable. Each of the last three cases sets a matching status.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) return result;

    try {
      // The time is read before loading, so time spent in load() does not add to the age.
      final long currentDate = System.currentTimeMillis();
      playlistLoader.load(this, playlistFileName);

      if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return result;

      // A cached playlist older than maxAgeMillis (or dated in the future) counts as stale
      final long age = currentDate - playlistLoader.timestamp;
      // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age > max, so the status
      // becomes STALE and null is returned. A timestamp later than now gives a negative age, which
      // is also stale.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
      } else {
        result = playlistLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String name, PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                                                         MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit() writes synchronously, so loadStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String playlistFileName) {
    boolean error = false;
    // A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING.
    if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName)) {
      error = true;
    } else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the field with a saving loader. onDestroy skips cancelling it while the
      // status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) return;

      try {
        playlistLoader.save(this, playlistFileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(playlistFileName);
      } catch (IOException e) {
        e.printStackTrace();
        error = true;
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
  }
}
