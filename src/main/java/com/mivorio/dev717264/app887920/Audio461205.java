/*
 * Shows a playlist of audio tracks in a list with a control bar, and plays them through a bound
 * AudioService while a bound AudioCacheService handles downloads. The playlist is either built in
 * place from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio461205_PlaylistManager, which hands the result back through a static getter and a local
 * broadcast. onStart binds both services and registers the local receivers, and onStop saves,
 * cancels background work, unbinds and unregisters, so the receivers are registered only between
 * those two calls. The playlist field, the service's own playlist and the cache entries are kept
 * in step by onServiceConnected, syncServicePlaylist and CacheSyncTask, while shuffle and repeat
 * modes persist in shared preferences. Track info, ringtone setting and sharing are reached from a
 * per-row context menu.
 */
package com.mivorio.dev717264.app887920;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Also serves as the click listener for the control-bar buttons and as the item-click and
 * context-menu listener handed to PlaylistAdapter, so row taps arrive in onItemClick and row
 * long-presses in onCreateItemContextMenu.
 */
public class Audio461205 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  private static boolean sFirstRun = true;

  /**
   * Static, so one helper is shared by every instance; isParentReachable delegates to it.
   */
  private static MivorioActivity.ThemeHelper sMivorioHelper = new MivorioActivity.ThemeHelper();

  public static final String AUDIO_TYPE = "Audio";

  /**
   * Context-menu group ids. Each menu entry is added with one of these as its group and the row's
   * playlist index as its item id, so onContextItemSelected switches on getGroupId for the action
   * and reads getItemId as the track index.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_RESUME = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_PLAY_FROM_BEGINNING = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The three permission codes also select the RingtoneManager type in
   * requestStoragePermissionAndSet and onRequestPermissionsResult; REQUEST_WRITE_SETTINGS is the
   * request code for the system write-settings screen and is handled in onActivityResult.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Sent as the PLAYER_TYPE extra on every intent this class sends to AudioService.
   */
  private static final int PLAYER_TYPE_NONE = 0;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return AUDIO_TYPE;
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio461205_activity_title);
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean isParentReachable() {
    // Passes this activity and the "material" key to the shared static helper.
    return sMivorioHelper.isReachable(this, "material");
  }
  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string-array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Gates for the context-menu entries and their handlers, and for the share action in the options
   * menu; they start true and this class never reassigns them.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareActionEnabled = true;

  // Colors used for indicators
  private int primaryColor = 0xdfffffff;
  /**
   * primaryColor tints active controls and indicators, secondaryColor the inactive ones (shuffle
   * off, repeat off); both start at 0xdfffffff and are recomputed in applyThemeColors.
   */
  private int secondaryColor = 0xdfffffff;

  /**
   * serviceBinding is set when bindService is issued in onStart or playTrack and serviceBound when
   * the connection arrives; onStop unbinds if either is set, so a bind still in progress is also
   * released.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Created with the activity, so posted runnables run on the UI thread; the metadata callbacks
   * post their dialog work through it.
   */
  private final Handler handler = new Handler();

  /**
   * -1 means not yet set; onCreate replaces it with FallbackTitle.getTitleId, and the share paths
   * pass it to FallbackTitle.getTitle for the fallback text.
   */
  int themeColorId = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private AudioService audioService;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Unwraps the service instance from the binder's serviceReference; the later null checks on
      // audioService allow for that reference yielding null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // Redraws the control bar before the playlists are reconciled, so a service already playing
      // this list shows its position at once.
      updatePlaybackUi();

      // onStop stops the blinking, so a track left paused on this list restarts it here after each
      // rebind.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciles the two playlists: if the service holds a non-empty list that matches ours, the
      // activity adopts the service's object so both share one current index and state; if the
      // service's list is null or empty, ours is handed to it; a non-empty different list is left
      // untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopt the service's copy of our playlist.
            playlist = servicePlaylist;
            // Attaching resets the service's retry counter and turns off auto-resume, whichever
            // side's playlist wins.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Uninitialized, so tell the service what the playlist is.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }

        // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is consumed
        // once here, then reset to -1; otherwise a pending auto-play starts the first track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Redraws the shuffle and repeat indicators now that getRepeatMode and getPlaylistMode can
      // fall back to the service's modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Set from the boolean that bindService returns in onStart, and again when the connection
   * arrives.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private TrackInfoLoader cacheObserver;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // mergeAndDelete is called with the shared file name before setCacheFile selects this
      // activity's own cache file, and only then does a new CacheSyncTask start, so the sync sees
      // the cache file this activity selected. A fresh sync runs on every connection, which
      // follows each onStart.
      cacheService.mergeAndDelete("audio_cache.dat");
      cacheService.setCacheFile("Audio461205_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio461205.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheObserver = null;
    }
  };

  private CacheSyncTask cacheSyncTask;

  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Reconciles the cache entry of each playlist track with the files on disk and with what the
   * playback service is doing, off the UI thread, and returns whether any entry changed so
   * onPostExecute can redraw the list. The activity field must be set before execute; onStop
   * cancels the task and the loops stop at the next item.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio461205 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean changed = false;
      Playlist list = activity.playlist;
      if (list != null && activity.cacheService != null) {
        // When storageReady is false every downloaded entry fails the file check below and is
        // marked not downloaded; networkReady only gates starting queued downloads.
        boolean storageReady = NetworkState.isAvailable();
        boolean networkReady = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          // When the service plays another list, nowPlaying is AudioItem.empty(), so no track of
          // this list counts as playing.
          boolean isCurrentPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = list.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem ai = list.getItem(i);
            if (ai == null)
              continue;

            // The cache is keyed by the track's uri; tracks without an entry are skipped except
            // for the now-playing update below.
            String cacheKey = ai.uri;
            boolean isPlaying = ai.isSameAs(nowPlaying);
            if (activity.cacheService.contains(cacheKey)) {
              CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
              // A flagged download whose file is gone loses its flag. An unflagged entry in state
              // DOWNLOADED is settled either way: flagged if the file exists, reset to NONE if
              // not, and counted as a change in both cases.
              if (cacheItem.downloaded) {
                // Verify the cache file is still there.
                if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                  activity.cacheService.setDownloaded(cacheKey, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Downloaded. Double check the cache file is still available.
                if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(cacheKey, true);
                } else {
                  activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // A QUEUED entry starts downloading only when the network is ready and the track is
              // downloadable and not a live stream. A PLAYING or STREAMING entry that isn't the
              // track playing in this list is set to STOPPED.
              CacheItem.CacheState state = cacheItem.state;
              if (networkReady && state == CacheItem.CacheState.QUEUED) {
                if (ai.isDownloadable() && !ai.trackType.isLiveStream()) {
                  activity.cacheService.download(ai.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlaying)) {
                activity.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // Update the currently playing track, if any.
            if (isCurrentPlaylist && isPlaying) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run: no download starts and no
          // playback state is touched. The continue statements skip entries whose flag already
          // matches the disk, so only real updates set changed.
          int trackCount = list.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem ai = list.getItem(i);
            if (ai == null)
              continue;

            String cacheKey = ai.uri;
            if (activity.cacheService.contains(cacheKey)) {
              CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
              if (cacheItem.downloaded) {
                if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setDownloaded(cacheKey, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(cacheKey, true);
                } else {
                  activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }

      // The boolean is returned boxed as the task's Object result.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast and unboxing cannot meet null; a
      // cancelled task or a destroyed list view skips the redraw.
      Boolean changed = (Boolean)result;
      if (! isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Last text passed to setTrackTitle; saved and restored with the instance state, and compared
   * against the no_track string to decide whether later updates may overwrite or blank it.
   */
  private String statusText;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Each run of the blink runnable flips blinkVisible, so the current-time text alternates between
   * visible and invisible while playback is paused; stopBlinking forces it back to visible.
   */
  private boolean blinkVisible = false;
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = ! blinkVisible;
      }
    }
  });

  private LocalBroadcastManager localBroadcastManager;


  /**
   * Receives the playback service's local broadcasts. Every broadcast is ignored unless this
   * activity's playlist is the one the service holds, so another list's playback cannot drive this
   * control bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! isPlayingCurrentPlaylist())
        return;
      if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);

        // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the pause control, stops any blinking and resets the position display
          // to 0 and "0:00" before the new track reports a position.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updateControlVisibility(true);
            stopBlinking();
            if (progressBar != null)
              progressBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          // Stopped blanks the title, unless it already shows the no_track text.
          case Stopped:
            resetProgress();
            updateControlVisibility(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Playing reloads the duration, position and title from the service and restarts the
          // progress updater through updatePlaybackUi.
          case Playing:
            updatePlaybackUi();
            updateControlVisibility(true);
            stopBlinking();
            break;

          // Paused shows the play button and starts blinking the current time.
          case Paused:
            updateControlVisibility(false);
            startBlinking();
            break;

          default:
            break;
        }

        // The rows are redrawn after every state change so each row's playback indicator follows
        // the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
        // Called when the player position changes
        if (progressBar != null) {
          // The position uses the same units as the seek bar, whose maximum updatePlaybackUi sets
          // from the service's duration.
          int pos = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
          progressBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.formatTime(pos));
        }
      } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Called when the player changes the "now playing" text
        String text = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track string; a non-empty text while the service
        // is stopped becomes an empty title unless the title already shows no_track. For example,
        // text "Song" with the service stopped and the title "Song" sets the title to "".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes
      } else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
        // A missing message leaves the current title in place.
        String msg = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // No events to be handled
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No success message for set ringtone.
      } else if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported here.
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Receives the playlist manager's results. Loaded and expanded playlists replace the playlist
   * field and are pushed to the list view and, where it already held this list or none, to the
   * service; a missing saved playlist triggers an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service holds no playlist
        // or the same list as ours, which decides below whether the service gets the new list.
        boolean wasCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Modes are read before the swap, so stored preferences win and, failing those, the old
        // list's modes carry over onto the loaded list.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // The manager hands the playlist over through a static getter rather than in the
        // broadcast; null leaves everything unchanged.
        Playlist savedPlaylist = Audio461205_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          // Writes the loaded list straight back through the manager so the applied modes are
          // stored with it.
          savePlaylist();

          if (wasCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlaybackUi();

          // A paused track of this list resumes blinking once the loaded list is in place.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist; expand and save it.
        expandPlaylist();

      } else if ("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as for a loaded list but without saving here, since expandPlaylist asks
        // the manager to save after expanding.
        boolean wasCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist savedPlaylist = Audio461205_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (wasCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The spinner is hidden even when no expanded playlist was available.
        hideRefreshSpinner();
      } else if ("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING hides the spinner; other statuses leave it. PlaylistStatus.valueOf
        // throws for a status name it doesn't know.
        String errType = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
        if (errType != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(errType);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistReceiver;

  private int rotation = -1;

  private MenuItem refreshMenuItem;

  /**
   * startProgressWhenReady records a spinner requested before the menu existed, so
   * onCreateOptionsMenu can show it; needRefreshAction keeps the refresh item in the menu. Both
   * survive recreation through the instance state.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * Content of the track-info dialog, filled by buildTrackInfo or the metadata callback and
   * rendered by onPrepareDialog; all of it is saved and restored so a recreated activity reopens
   * the dialog with the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * The track whose info is being fetched; non-null while the progress dialog is pending, and
   * saved as a Parcelable so a recreated activity fetches again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri of a live stream whose metadata fetch failed with code -3 or -1; hasStatusChanged returns
   * false for that uri, so the next request skips the fetch and shows what is known. volatile
   * makes a write from the fetch callback visible to other threads.
   */
  volatile String lastBadHtml;
  private int toolbarSwatchColor;

  // 24 hours
  private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
  /**
   * Index to play once both the playlist and the service are ready; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
   * built in place in onCreate; it also gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private boolean resumeFlag;

  private boolean pendingAutoPlay;

  /**
   * One Toast is reused so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * With -1, primaryColor becomes the foreground color computed for the toolbar theme's
   * background, or keeps its previous value if the theme attribute is missing; any other value is
   * used directly as the color. secondaryColor equals primaryColor unless a toolbar theme exists,
   * in which case ThemeUtils.getSecondaryColor derives it from the toolbar color and primaryColor.
   */
  private void applyThemeColors(int themeColorId) {
    if (themeColorId == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
    } else {
      primaryColor = themeColorId;
    }

    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int toolbarColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
      secondaryColor = ThemeUtils.getSecondaryColor(toolbarColor, primaryColor);
    }

    // Each control is looked up and null-checked, so a layout without some of these views is
    // tolerated.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(primaryColor);
    }

    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(primaryColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators start with the secondary tint; updateShuffleIndicator and
    // updateRepeatIndicator recolor them by mode afterwards.
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColorId) {
    // A swatch of -1 leaves the control bar's background alone; the theme colors are reapplied in
    // either case.
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyThemeColors(themeColorId);
  }

  /**
   * Carried across the permission round trips: the REQUEST_PERMISSION_* code, and in
   * pendingRingtoneType the playlist index of the chosen track, since onContextItemSelected passes
   * the row index there. Both are -1 when nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneType = -1;

  /**
   * The adapter is a PlaylistAdapter, created in refreshPlaylistView on first use and later given
   * new playlists.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until built or loaded; onServiceConnected and the playlist receiver may replace it with
   * another object.
   */
  private Playlist playlist;

  /**
   * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the uri
   * when it is shareable, and wraps the result in the listening_to string. For title "Song", no
   * album, artist "Band", year "1999": "Song (Band, 1999)". Without a title the bare uri is used;
   * with neither, or a null item, the result is "".
   */
  private String getNowPlayingText(AudioItem ai) {
    String nowPlayingText = "";
    if (ai != null) {
      String title = ai.title;
      if (title != null && title.length() > 0) {
        String album = ai.album;
        boolean hasAlbum = album != null && album.length() > 0;
        String artist = ai.artist;
        boolean hasArtist = artist != null && artist.length() > 0;
        String year = ai.year;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          StringBuilder track = new StringBuilder();
          track.append(title);
          track.append(" (");

          if (hasAlbum) {
            track.append(album);
            if (hasArtist) {
              track.append(", ").append(artist);
            }
            if (hasYear) {
              track.append(", ").append(year);
            }
          } else if (hasArtist) {
            track.append(artist);
            if (hasYear) {
              track.append(", ").append(year);
            }
          } else if (hasYear) {
            track.append(year);
          }

          track.append(")");
          title = track.toString();
        }

        boolean shareUri = ai.hasShareableUri();
        if (shareUri) {
          StringBuilder track = new StringBuilder();
          if (title.length() > 0)
            track.append(title).append(" ");
          else
            track.append(title);
          track.append(ai.uri);
          title = track.toString();
        }

        nowPlayingText = title;
      } else {
        // With no title, the uri is used. With neither, an empty string is returned.
        String uri = ai.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = ai.uri;
        }
      }
    }
    // Empty text is returned as "" rather than wrapped, so callers can test the length and
    // substitute a fallback.
    return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * For real stream info (compared by reference against TrackInfo2.emptyStreamInfo()) the title is
   * the item's title, two line separators and the current song title when there is one, and the
   * status lists online or offline, current and unique listeners, peak, max and bitrate, one per
   * line. Artist, album and year are cleared in both branches, so onPrepareDialog hides those
   * sections.
   */
  private void buildTrackInfo(AudioItem item, TrackInfo2 info) {
    String status;
    if (info != null && info != TrackInfo2.emptyStreamInfo()) {
      String eol = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
      status = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The fields are cleared at once so a later cancel finds no task; the dialog work is posted to
   * the UI thread, where the progress dialog is removed before the info dialog is built and shown
   * from the top.
   */
  private void showShoutcastInfo(final AudioItem item, final TrackInfo2 info) {
    metadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          buildTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasStatusChanged(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary tint, SHUFFLE tints the current icon with
   * the primary color, and any other mode shows the icon in the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The local list takes the mode and is shuffled when SHUFFLE is chosen. The service's list takes
   * the same mode but is shuffled only when its order differs from ours or we have no list, so one
   * object referenced by both is not shuffled twice. The mode is then stored under PLAYLIST_MODE
   * with a synchronous commit.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
   * primary tint, ALL_TRACKS the plain icon in the primary tint; another mode gets the plain icon
   * in the secondary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int color;
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the service, the local list, the indicator and the stored REPEAT_MODE preference in
   * that order; the toast appears only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * False without a bound cache service or with a null or empty name; otherwise checks for the
   * file inside the service's cache directory. CacheSyncTask calls this from its background
   * thread.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Callers assign the playlist field before calling, so the isSameObject test compares the
    // service's list with the new list itself. When the service holds a different playlist, the
    // method returns without handing over the new one; when it holds none, the new list is handed
    // over as is.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        if (!servicePlaylist.isSameObject((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is kept only if it still points at the service's current
          // item. Otherwise the current item is looked up in the new list, first with indexOf and
          // then by uri; for example, a track at index 3 in the old list that now sits at index 5
          // moves the selection to 5.
          int newTrackIndex = servicePlaylist.getCurrentIndex();
          if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              newTrackIndex = newPlaylist.indexOf(currentTrack);
              if (newTrackIndex == -1) {
                newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              newTrackIndex = -1;
            }
          }

          // An index of -1 or one outside the new list leaves its current index as it was.
          if (newPlaylist.isValidIndex(newTrackIndex)) {
            newPlaylist.setCurrentIndex(newTrackIndex);
          }
        }
        // The service's playback state is copied onto the new list whenever the service holds a
        // playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
    if (playlist != null && playlist.isValidIndex(itemId)) {
      AudioItem audioItem = playlist.getItem(itemId);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(itemId);
            if (ai != null) {
              // pendingTrackItem must be set before showDialog, because onPrepareDialog for the
              // progress dialog reads it to start the fetch.
              pendingTrackItem = ai;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case CONTEXT_MENU_RINGTONE:
          // On Android M and later the write-settings grant is obtained first, then storage
          // permission, then the tone is set; the row index travels as the second argument
          // throughout.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(REQUEST_PERMISSION_RINGTONE, itemId);
            } else {
              requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
            }
          }
          break;
        case CONTEXT_MENU_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(REQUEST_PERMISSION_NOTIFICATION, itemId);
            } else {
              requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
            }
          }
          break;
        case CONTEXT_MENU_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(REQUEST_PERMISSION_ALARM, itemId);
            } else {
              requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
            }
          }
          break;
        case CONTEXT_MENU_SHARE:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem ai = playlist.getItem(itemId);
              if (ai != null) {
                // An item with no text falls back to the listening_to string around
                // FallbackTitle's title.
                String track = getNowPlayingText(ai);

                if (track.length() == 0)
                  track = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeColorId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
              startActivity(intent);
          }
          break;

        // Builds a PLAY intent for AudioService carrying the track index, playlist id, manager
        // prefix, title and a PendingIntent that reloads the playlist file, wraps it in a
        // PendingIntent and gives it to the cache service to fire when the download finishes.
        // Fresh request codes from IdGenerator keep PendingIntent.getService from returning an
        // earlier matching PendingIntent with its old extras.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(itemId);
            if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
              int requestCode = IdGenerator.nextId();
              Playlist currentPlaylist = playlist;
              String title = ai.title;
              Intent playIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461205_PlaylistManager.getPrefsPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
              }
              Intent loadIntent = Audio461205_PlaylistManager.createLoadIntent(this, "Audio461205_playlist.json");
              playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (playPendingIntent != null) {
                // With a bound cache service the download is queued directly; otherwise the
                // service is started with a DOWNLOAD intent carrying the same uri and autoplay
                // PendingIntent.
                if (cacheService != null) {
                  // Plays once the track is cached.
                  cacheService.download(ai.uri, false, true, playPendingIntent);
                } else {
                  // Start the cache service and queue the download; it plays when complete.
                  Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", ai.uri);
                  intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }
                getEventAction();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Same two paths as download-and-play, but with autoplay off.
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(itemId);
            if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", ai.uri);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.download(ai.uri);
              }
            }
          }
          break;
        // Cancelling needs a bound cache service; otherwise the selection does nothing.
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem ai = playlist.getItem(itemId);
            if (ai != null) {
              cacheService.cancelDownload(ai.uri);
            }
          }
          break;
        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_RESUME:
          playTrack(itemId);
          getEventAction();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop act only when the selected row is the current track of the list the
        // service holds; other rows are ignored.
        case CONTEXT_MENU_PAUSE:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;

        case CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;

        // On the current track the service seeks to 0 and the stored progress is reset; on another
        // track only the stored progress is reset, which needs the cache service. The rows are
        // redrawn only when something changed.
        case CONTEXT_MENU_PLAY_FROM_BEGINNING:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean currentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId);
            if (currentTrack) {
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUri(itemId), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(itemId), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Without a bound cache service the deletion goes through a DELETE intent to
        // AudioCacheService.
        case CONTEXT_MENU_DELETE:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(itemId);
            if (ai != null) {
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", ai.uri);
                startService(intent);
              } else {
                cacheService.deleteDownload(ai.uri);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onItemClick(int itemId) {
    // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
    if (itemId < 0)
      return;

    playTrack(itemId);

    getEventAction();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio461205_activity_title);

    // The control bar stub is replaced by the music_controls layout; with NO_ID the inflated view
    // keeps the id from its own layout. If inflation yields nothing the stub is hidden.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // These lookups run after the stub is inflated, so buttons from the inflated control bar are
    // found.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null)
      prev.setOnClickListener(this);
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null)
      next.setOnClickListener(this);
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setOnClickListener(this);
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColorId == -1) {
      themeColorId = FallbackTitle.getTitleId(this);
    }

    // Whether track info is showing or being fetched
    boolean frequentCheckForPlaylist;
    // frequentCheckForPlaylist is true when the info dialog was showing or a fetch was pending,
    // which makes the load below skip the one-day cache.
    if (savedInstanceState != null) {
      frequentCheckForPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = frequentCheckForPlaylist;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        frequentCheckForPlaylist = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      frequentCheckForPlaylist = false;
    }

    Intent parentIntent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh creation, so recreating the activity does
    // not start playback again.
    if (parentIntent != null && savedInstanceState == null) {
      autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
      parentIntent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;
    // If the manager is not already loading, an expandable playlist is requested from it and the
    // refresh action is enabled; otherwise the playlist is built here from the track files,
    // titles, descriptions and types arrays and shown at once.
    if (!Audio461205_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio461205_track_types, R.array.Audio461205_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Always reload while track info is pending; otherwise accept a playlist up to a day old.
        loadPlaylist(!showingTrackInfo && !frequentCheckForPlaylist ? ONE_DAY : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461205/playlist_28";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio461205_track_files, R.array.Audio461205_track_titles, R.array.Audio461205_track_descriptions, R.array.Audio461205_track_types);
        tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }
    } else {
      // A load already in progress reports through PlaylistManagerReceiver once onStart registers
      // it. On a fresh creation the expandable flags are recomputed here, since there is no saved
      // state to restore them from.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461205_track_types, R.array.Audio461205_track_files);
      }

      if (Audio461205_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a theme
    // color.
    applyThemeColors(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // This item always shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventAction();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share: {
        String shareText = "";
        // A prepared service supplies the text: for a now-playing text "Song" and a shareable uri
        // the result is the listening_to string around "Song", a space and the uri. Without a
        // prepared service, the playlist's current item is used, and an empty result falls back to
        // FallbackTitle's title.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.hasShareableUri()) {
            if (shareText.length() > 0)
              shareText += " ";
            shareText += ai.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getNowPlayingText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeColorId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        }
        break;

      // The shuffle items leave handled false, so after the mode change the item is also passed to
      // the superclass and its result is returned.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      default:
        break;
    }
    if (! handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Reads the index stored by saveScrollPosition from the activity's own preferences, 0 if none.
   */
  private void restoreScrollPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int scrollIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
   * and current index when a playlist exists; commit writes synchronously.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleSubMenu != null) {
      SubMenu subMenu = shuffleSubMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem selectedShuffleItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);

        if (selectedShuffleItem != null) {
          selectedShuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
    if (repeatSubMenu != null) {
      SubMenu subMenu = repeatSubMenu.getSubMenu();
      if (subMenu != null) {
        int selectedRepeatItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            selectedRepeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedRepeatItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selectedRepeatItem = subMenu.findItem(selectedRepeatItemId);
        if (selectedRepeatItem != null) {
          selectedRepeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request so
   * onCreateOptionsMenu can start it.
   */
  private void showRefreshSpinner() {
    boolean startProgress = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgress = false;
    }
    startProgressWhenReady = startProgress;
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);
        startService(intent);

        getEventAction();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each mode with a toast.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * maxAge tells the manager how old, in milliseconds, a saved playlist may be; the answer arrives
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.action.LOAD", null, this, Audio461205_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461205_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The playlist is placed in the manager's static slot before the service starts, since the SAVE
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.action.SAVE", null, this, Audio461205_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461205_playlist.json");
    // Tell the playlist manager what the current playlist is.
    Audio461205_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Storing the scroll position here lets refreshPlaylistView restore it after the activity
    // returns.
    saveScrollPosition();
    resumeFlag = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    resumeFlag = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_PERMISSION_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_PERMISSION_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        // Check if the user was actually given permission.
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
            requestStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingRingtoneType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Records the request and track index, then asks for confirmation; OK opens the system
   * write-settings screen, and the negative button or a cancel clears the pending fields.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = ringtoneType;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The write-settings screen expects a package URI of the form "package:<application
            // id>".
            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * Records the request; without storage permission it shows a rationale dialog or requests
   * directly, and onRequestPermissionsResult finishes the job. With the permission already granted
   * the tone is set at once and the pending fields are cleared.
   */
  private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = ringtoneType;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The dialog callback runs later, so the request code is read from
                    // pendingPermissionRequest at click time.
                    ActivityCompat.requestPermissions(Audio461205.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
              }
            });
        return;
      }
      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE:
        setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_PERMISSION_NOTIFICATION:
        setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_PERMISSION_ALARM:
        setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  /**
   * whichItem is a playlist index. Mounted external storage, a playlist and a valid item are
   * required; live streams cannot be used, and without telephony only notification and alarm tones
   * can be set. SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtone(int whichItem, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem ai = playlist.isValidIndex(whichItem) ? playlist.getItem(whichItem) : null;
        if (ai != null) {
          if (ai.trackType.isLiveStream()) {
            String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", ai);
          intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);

          return;
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
   * callers pass only those three.
   */
  private String getRingtoneTypeName(int type) {
    int typeNameId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeNameId);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artist != null)
              artist.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (album != null)
              album.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (year != null)
              year.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcast != null)
              shoutcast.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (description != null)
              description.setVisibility(View.GONE);
          }
        }
        break;

      // Preparing the progress dialog starts the fetch. A live stream is queried with
      // MetadataFetchTask unless its uri is the one that last failed, in which case the empty
      // stream info is shown at once. An asset is read through AssetTrackInfoTask, anything else
      // through StreamInfoTask. With no pending item the progress dialog is removed.
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem ai = pendingTrackItem;
        if (ai != null) {
          if (ai.trackType.isLiveStream()) {
            if (hasStatusChanged(ai.uri)) {
              pendingTrackItem = ai;
              MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                @Override
                public void onLoaded(TrackInfo2 info) {
                  showShoutcastInfo(ai, info);
                }

                @Override
                public void onError(String uri, int code) {
                  // Only codes -3 and -1 mark the uri as already tried.
                  if (code == -3 || code == -1)
                    lastBadHtml = uri;
                }
              });
              metadataTask = task;
              task.execute(new String[] {ai.uri});
              return;
            }
            showShoutcastInfo(ai, TrackInfo2.emptyStreamInfo());
            return;
          }

          pendingTrackItem = ai;
          TrackInfoListener callback = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // A null result becomes an empty TrackInfo, so the title falls back to the playlist
              // item's title.
              final TrackInfo tags = info != null ? info : new TrackInfo();
              final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };

          if (ai.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
            metadataTask = task;
            try {
              String fileName = ai.uri;
              String mediaPath = playlist != null ? playlist.folder : null;
              // With folder "Audio461205/playlist_28" and uri "a.mp3" the asset path is
              // "Audio461205/playlist_28/a.mp3"; a null or empty folder uses the uri alone.
              String assetPath = mediaPath != null && !"".equals(mediaPath) ? mediaPath + "/" + fileName : fileName;
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
              return;
            } catch (IOException e) {
              // If the asset can't be opened, the dialog still shows what the playlist item itself
              // provides.
              e.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                // Show what is known about the track.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    buildTrackInfo(ai, TrackInfo2.emptyStreamInfo());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }
          StreamInfoTask task = new StreamInfoTask(callback);
          metadataTask = task;
          task.execute(new String[] {ai.uri});
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running fetch and forgets the pending track, so
        // a later callback finds nothing pending.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progress;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * True for a non-null uri that differs from the last failed one; while lastBadHtml is null, any
   * non-null uri passes.
   */
  private boolean hasStatusChanged(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventAction() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (! serviceBound && ! serviceBinding) {
      serviceBinding = true;

      Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);

      bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (! cacheServiceBound) {
      cacheServiceBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * The seek bar is looked up again on every call, since onStop drops it. When the service holds
   * this list the bar is enabled with the service's duration as maximum, the title, position and
   * total time are filled, a progress update is scheduled for 1000 ms later while playing, and
   * dragging seeks. Otherwise the bar is disabled and the controls, times and title are reset to
   * the no_track state.
   */
  private void updatePlaybackUi() {
    progressBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        progressBar.setEnabled(true);

        if (audioService.isPrepared()) {
          progressBar.setMax(audioService.getDuration());

          // The service's text replaces the title only when no title view has been found yet, no
          // text is stored, or the title shows no_track.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getCurrentPosition();
          String posText;
          // A position of -1 from the service shows as 0 and "0:00"; a duration of -1 shows
          // "0:00".
          if (pos != -1) {
            progressBar.setProgress(pos);
            posText = TimeFormatter.formatTime(pos);
          } else {
            progressBar.setProgress(0);
            posText = "0:00";
          }
          setCurrentTimeText(posText);

          int dur = audioService.getDuration();
          setTotalTimeText(dur != -1 ? TimeFormatter.formatTime(dur) : "0:00");

          if (audioService.isPlaying()) {
           progressBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          progressBar.setProgress(0);
        }

        // Seek the service when the user drags the bar.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags reach the service; the code's own setProgress calls pass fromUser
            // false, so they do not seek.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updateControlVisibility(audioService.isPlaying());
        return;
      }
      progressBar.setEnabled(false);
      progressBar.setProgress(0);
      updateControlVisibility(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service plays; it stops once playback stops, the
   * service reference is null or onStop has dropped the seek bar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;

      if (progressBar != null) {
        int pos = audioService.getCurrentPosition();
        if (pos != -1) {
          progressBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.formatTime(pos));
        } else {
          // Here pos is -1, which is passed to the bar as is while the text shows "0:00".
          progressBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private void resetProgress() {
    if (progressBar == null)
      progressBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressBar != null)
      progressBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * The view is found on first use and cached.
   */
  private void setCurrentTimeText(String posText) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(posText);
  }

  private void setTotalTimeText(String durText) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(durText);
  }

  /**
   * Pause shows only while playing this activity's list; otherwise play shows, so exactly one of
   * the two is visible when both exist.
   */
  private void updateControlVisibility(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlinking() {
    if (blinkController != null)
      blinkController.start();
  }

  /**
   * Does nothing when the current-time view has not been looked up yet.
   */
  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True whenever the service holds this same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android M no grant is needed, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setTrackTitle(String title) {
    // Remember the title so it can be restored later.
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The local index is set even when the track can't be played. Playback starts only if the
   * adapter has an item at that index and a service is known. If the service isn't bound, the play
   * intent is also used to bind, and the UI refresh waits for onServiceConnected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Cleared so the next setTrackTitle looks the view up again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Creates the adapter on first use and later swaps its playlist, then restores the saved scroll
   * row. A pending auto-play track plays only when the service is stopped, or paused on a
   * different list, and is consumed either way; without one, a pending auto-play of track 0
   * follows the same test.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461205));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped || (paused && !isCurrentPlaylist); a
        // service paused on this same list is left paused.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!pendingAutoPlay) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  private SharedPreferences getPrefs() {
    // Mode 0 is Context.MODE_PRIVATE; this named file holds the shuffle and repeat modes.
    return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", 0);
  }

  /**
   * The stored value wins; because getStoredRepeatMode defaults to OFF, the fallbacks to the
   * playlist, the service and OFF apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getStoredRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = getStoredShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getStoredRepeatMode() {
    SharedPreferences settings = getPrefs();
    // valueOf throws if the stored name matches no mode.
    return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getStoredShuffleMode() {
    SharedPreferences settings = getPrefs();
    return settings != null
        ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Puts a playlist built with the folder and current modes, but no tracks, into the manager's
   * static slot, then asks the manager to expand it from the resource arrays and save the result.
   * The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461205_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio461205/playlist_28";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio461205_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461205_track_files);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461205_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461205_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461205_track_types);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461205_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Display the refresh spinner until the playlist manager reports back.
    showRefreshSpinner();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Audio461205_PlaylistManager.readStatus(this);
      // After an expansion the list is expanded again. A saved or still-null list is reloaded when
      // it is at most ONE_DAY old.
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED || playlist == null) {
        // Reload the playlist if it is at most a day old.
        loadPlaylist(ONE_DAY);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && ! Audio461205_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Blinking restarts from onServiceConnected after the next bind.
    stopBlinking();

    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes the next updates look them up again, and a null seek bar
    // ends the progress updater at its next run.
    trackTitleView = null;
    progressBar = null;

    hideRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

}
