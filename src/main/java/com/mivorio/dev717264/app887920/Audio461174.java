/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in the play and pause
 * buttons, seek bar, time labels and track title. The playlist is built straight from resource
 * arrays, or, when it is expandable, comes from Audio461174_PlaylistManager, which loads, expands
 * and saves it and replies through local broadcasts that PlaylistManagerReceiver handles. Playback
 * events reach the screen through AudioServiceReceiver, and CacheSyncTask brings each row's cache
 * state in line with the files on disk and with the item that is playing. Bindings and receivers
 * are set up in onStart and released in onStop. Shuffle and repeat modes are kept in shared
 * preferences, so a reloaded playlist takes on the user's choice.
 */
package com.mivorio.dev717264.app887920;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity that listens for clicks on its own player controls and on playlist rows, and builds the
 * per-row context menu, so every user action ends up in a method of this class.
 */
public class Audio461174 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {}

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Turns local broadcasts from the audio service into UI updates. Each action is handled by one
   * branch that returns, so an intent updates the screen for at most one action.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {}

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
      String uri = intent.getAction();
      // Broadcasts about a playlist other than the one shown here are dropped whole, so another
      // screen's playback never moves this seek bar or changes this title.
      if(!(isPlayingCurrentPlaylist())) {
        return;
      }

      if(("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED").equals(uri)) {
        String text = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
        intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws on a null extra or on a name that is not a PlaybackState constant,
        // so the service must always send the constant's exact name.
        switch(AudioService.PlaybackState.valueOf(text)){
          // Preparing shows the pause button and resets the position to zero before any
          // POSITION_CHANGED arrives. showStatusBlink stops a blink left over from a pause.
          case Preparing: {
            if(audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            showStatusBlink();
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            // onStop sets seekBar to null, so the first STATE_CHANGED after a restart has to look
            // the view up again.
            if(seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if(seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            showStatusBlink();
            // A stopped track's title is cleared. The "no track" text is kept, so the placeholder
            // does not turn into an empty label.
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          }
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            showStatusBlink();
            break;
          }
          case Paused: {
            // Only Paused starts the blinker, which makes the current time flash. Every other
            // state calls showStatusBlink, which stops the blinker and leaves the label visible.
            updatePlayPauseButtons(false);
            if(blinker != null) {
              blinker.start();
            }
            break;
          }
          default:
            break;
        }

        // Rows are redrawn so the highlight of the playing row follows the new state. This line
        // expects recyclerView to be set, which onCreate does.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      if(("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED").equals(uri)) {
        // The position is in the same units as the seek bar's max, which updatePlaybackUi sets
        // from getDuration, so the progress and the formatted label match.
        if(seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        }

        return;
      }

      if(("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(uri)) {
        String text = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
        // Non-empty text is replaced by "" while the service is stopped and the title is not the
        // placeholder. For example, a late "Song A" that arrives after Stop leaves the label blank
        // instead of naming a track that is not playing.
        if(text != null && text.length() != 0) {
          if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          // Null or empty text falls back to the "no track" placeholder, which other code compares
          // against to tell whether a real title is showing.
          text = getString(R.string.no_track);
        }

        setTrackTitleText(text);
        return;
      }

      // Track changes leave the UI unchanged here, because the STATE_CHANGED and
      // NOW_PLAYING_TEXT_CHANGED broadcasts carry the visible updates.
      if(("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED").equals(uri)) {
        return;
      }

      if(("com.mivorio.dev717264.app887920.broadcast.ERROR").equals(uri)) {
        // An error message takes the place of the track title. A missing message leaves the title
        // as it was.
        String message = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
        if(message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's record for each playlist row with the
   * files on disk and with the service's playback state. The activity field must be set before
   * execute; cacheServiceConnection does this. The result is a Boolean that tells onPostExecute
   * whether rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio461174 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // With no playlist or no bound cache service, nothing is checked and the result is false.
      if(currentPlaylist != null && activity.cacheService != null) {
        // The first flag decides whether a cached file may count as present. The second decides
        // whether queued downloads may start now.
        boolean storageAvailable = NetworkState.isAvailable();
        boolean connected = NetworkState.isDownloadAllowed();
        if(activity.audioService != null) {
          // True only when the service holds this same playlist. Every PLAYING, STREAMING or
          // PAUSED decision below depends on it.
          boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item makes isSameAs false for
          // every row. That way no row here is treated as the one playing.
          AudioItem playingItem =
              isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          // Cancellation is checked before each row, so the cancel(true) in onStop stops the loop
          // at the next row.
          for(int index = 0; index < count && !isCancelled(); index++) {
            AudioItem track = currentPlaylist.getItem(index);
            if(track == null) {
              continue;
            }

            String uri = track.uri;
            boolean match = track.isSameAs(playingItem);
            if(activity.cacheService.contains(uri)) {
              CacheItem item = activity.cacheService.getItem(uri);
              // A row marked downloaded whose file is gone, or whose storage is unavailable, loses
              // the flag. For example, a file deleted outside the app is shown as not downloaded
              // on the next pass.
              if(item.downloaded) {
                if(!(storageAvailable && activity.cachedFileExists(item.fileName))) {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
              } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                if(storageAvailable && activity.cachedFileExists(item.fileName)) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = item.state;
              // A QUEUED row starts downloading only while downloads are allowed, and only for a
              // downloadable item that is not a live stream. The state stays as it is here, so
              // changed is not set.
              if(connected && state == CacheItem.CacheState.QUEUED) {
                if(track.isDownloadable() && !track.trackType.isLiveStream()) {
                  activity.cacheService.download(track.uri);
                }
              } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!isCurrentPlaylist || !match)) {
                // A row still marked PLAYING or STREAMING that is no longer the service's current
                // item is set to STOPPED, so at most the playing row shows as active.
                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The service's current row gets STREAMING or PLAYING while it plays and PAUSED while
            // paused. A stopped service leaves the row's state as it is.
            if(isCurrentPlaylist && match) {
              if(activity.audioService.isPlaying()) {
                if(activity.audioService.isStreaming()) {
                  activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if(activity.audioService.isPaused()) {
                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only the downloaded flag and the DOWNLOADED state are
          // reconciled. Playback states are left alone, since there is no current item to compare
          // with.
          int count = currentPlaylist.size();
          for(int index = 0; index < count && !isCancelled(); index++) {
            AudioItem track = currentPlaylist.getItem(index);
            if(track == null) {
              continue;
            }

            String uri = track.uri;
            if(activity.cacheService.contains(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if(cacheItem.downloaded) {
                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                  // A consistent row is skipped with continue, so it does not set changed.
                  continue;
                }
                activity.cacheService.setDownloaded(uri, false);
              } else {
                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              }
              // Reached only after the flag or the state was rewritten above.
              changed = true;
            }
          }
        }
      }
      // Autoboxed to Boolean, which onPostExecute unboxes.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object obj) {
      // The raw AsyncTask hands the result over as Object, so it is cast back to the Boolean
      // returned above.
      Boolean presence = (Boolean) obj;

      if(!isCancelled()) {
        if(presence.booleanValue()) {
          if(activity.recyclerView != null) {
            RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from Audio461174_PlaylistManager. The manager hands playlists over through its
   * static getCurrentPlaylist, not through intent extras.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {}

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
      String uri = intent.getAction();
      if(("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(uri)) {
        // updateService is false without a bound service, and false when the service holds a
        // different playlist. That keeps a load here from taking over playback that another screen
        // started.
        boolean updateService = true;
        // Decided before the playlist field is replaced, because isSamePlaylist must compare the
        // service's list with the old one. The service is updated only if it has no playlist or is
        // playing this one.
        if(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // The modes are read before the playlist is replaced. getRepeatMode and getShuffleMode
        // prefer the saved preferences, so a loaded file's own modes are overwritten with the
        // user's current choice: if the file says ALL_TRACKS and the user chose OFF, the list ends
        // up OFF.
        Playlist.RepeatMode repeatModeLast = getRepeatMode();
        Playlist.ShuffleMode shuffleModeLast = getShuffleMode();
        Playlist loaded = Audio461174_PlaylistManager.getCurrentPlaylist();
        if(loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatModeLast;
          playlist.shuffleMode = shuffleModeLast;
          // Gives the new list the service's current index and playback state when both describe
          // the same playlist, then passes it to the service.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the list back to its file through the manager, so later loads start from this
          // state.
          savePlaylist();
          if(updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          updatePlaybackUi();
          // Restarts the time blink for a paused current playlist, the same way onServiceConnected
          // does, because the refresh above may have changed the label.
          if(audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if(blinker != null) {
              blinker.start();
            }
          }
        }
        return;
      }

      if(("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(uri)) {
        // When no file could be loaded, the playlist is expanded from the resource arrays instead.
        loadExpandedPlaylist();
        return;
      }

      // Same steps as PLAYLIST_LOADED without savePlaylist. loadExpandedPlaylist already asks the
      // manager, through an extra, to save after expanding. This branch also ends the refresh
      // spinner.
      if(("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(uri)) {
        boolean updateService = true;
        if(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleModeCopy = getShuffleMode();
        Playlist expanded = Audio461174_PlaylistManager.getCurrentPlaylist();
        if(expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleModeCopy;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if(updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The spinner is hidden even when no expanded playlist was available, so it never keeps
        // spinning after this reply.
        hideRefreshItem();
        return;
      }

      if(("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(uri)) {
        return;
      }

      if(("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.ERROR").equals(uri)) {
        String text = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
        if(text != null) {
          // Only ERROR_EXPANDING changes the UI, by ending the refresh spinner. valueOf throws on
          // a status name that is not a PlaylistStatus constant.
          switch(PlaylistStatus.valueOf(text)) {
            case ERROR_EXPANDING: {
              hideRefreshItem();
              return;
            }
            default: {
              return;
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {}

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
      String newSetting = intent.getAction();
      if(("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET").equals(newSetting)) {}

    }
  }

  private static boolean ready = true;
  /**
   * One helper shared by every instance; isParentReachable queries it.
   */
  private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

  /**
   * These trackInfo fields hold the text that dialog 2 shows. They are saved in
   * onSaveInstanceState and restored in onCreate, so an open info dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The metadata task that is running, if any. It is cancelled when the progress dialog is
   * cancelled and in onDestroy, and set to null when results arrive.
   */
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose info fetch came back empty; isNewHtml skips fetching it
   * again. It is volatile because task callbacks write it.
   */
  volatile String lastBadHtml;
  protected LinearLayoutManager layoutManager;
  /**
   * Vertical scroll of the info dialog's description, read on save and applied again when the
   * dialog is prepared.
   */
  int trackInfoScrollY;

  /**
   * -1 until onCreate resolves it through FallbackTitle. It selects the fallback title used in
   * share text.
   */
  int themeId;
  /**
   * Set by serviceConnection when the binder connects and set to null in onDestroy. Most controls
   * do nothing while it is null.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private PlayerType playerType;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The playlist shown in the list. After onServiceConnected it can be the same object as the
   * service's list, so index changes made by the service show here.
   */
  private Playlist playlist;
  private TrackInfoLoader pendingLoad;
  private SeekBar seekBar;
  /**
   * True when the track arrays describe a playlist that the manager expands. It enables the
   * refresh action, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set when the spinner was requested before the menu item existed. onCreateOptionsMenu starts
   * the spinner then, and the flag is saved across recreation.
   */
  private boolean progressRunning;
  /**
   * Set to true at the bindService call, not when the connection arrives, so onStart never binds
   * the cache service twice.
   */
  private boolean cacheBound;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView timeTotalView;
  private int primaryColor;
  private int secondaryColor;
  /**
   * Last text given to the track title, kept even when the view is missing. Code compares it with
   * the "no track" placeholder to decide whether to replace the title.
   */
  private String statusText;
  /**
   * serviceBound is true between onServiceConnected and unbinding. bindPending marks a bindService
   * call that has not been undone yet, so neither onStart nor playTrackAt binds twice.
   */
  private boolean serviceBound;
  private boolean bindPending;
  /**
   * Switches for the context menu entries and for sharing. They are all true by the constructor,
   * and the menu and action code both check them.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareInBar;
  /**
   * Keeps the refresh item in the options menu. It is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Visibility the blink tick applies next; each tick flips it.
   */
  private boolean blinkVisible;
  protected RecyclerView recyclerView;
  private final Handler handler;
  /**
   * Track index from the launch intent. -1 means none. It is used once by refreshList or
   * onServiceConnected and then reset to -1.
   */
  private int autoPlayTrack;
  /**
   * Pending ringtone action (1 ringtone, 2 notification, 3 alarm, or -1 for none). With
   * permissionItemPosition it carries the request across permission dialogs and the system
   * settings screen.
   */
  private int permissionRequestCode;
  private int toolbarColor;
  private boolean refreshPending;
  /**
   * Display rotation recorded in onCreate, -1 until then.
   */
  private int displayRotation;
  private MenuItem refreshMenuItem;
  private int permissionItemPosition;
  private boolean retainingInstance;

  /**
   * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
   */
  private Toast toast;
  /**
   * True while the info dialog shows. It decides whether the dialog's fields and scroll position
   * are filled and saved.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched. It is saved across recreation, and onCreate treats a
   * restored value as a fetch in progress.
   */
  private AudioItem pendingItem;

  /**
   * Drives the flashing current time while playback is paused.
   */
  private BlinkTimer blinker;
  private ServiceConnection serviceConnection;
  private ServiceConnection cacheServiceConnection;
  /**
   * Polls the service's position once a second while playing.
   */
  private Runnable progressUpdater;

  /**
   * Builds share text such as listening_to("Song (Artist, Album, 1999) uri"). The part in brackets
   * lists only the fields that are present, comma separated, and the URI is added only when it can
   * be shared. An item with no title uses its URI alone, and a null item gives the format with an
   * empty argument.
   */
  private String buildTrackLabel(AudioItem trackItem) {
    String trackLabel = "";
    if(trackItem != null) {
      String title = trackItem.title;
      if(title != null && title.length() > 0) {
        String trackArtist = trackItem.artist;
        String trackAlbum = trackItem.album;
        String trackYear = trackItem.year;

        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;
        String label = title;
        // Brackets are added only when at least one of artist, album or year is present. Title
        // "Song" with only year "1999" gives "Song (1999)".
        if(hasArtist || hasAlbum || hasYear) {
          StringBuilder builder = new StringBuilder().append(title).append(" (");
          if(hasArtist) {
            builder.append(trackArtist);
            if(hasAlbum) {
              builder.append(", ").append(trackAlbum);
            }

            if(hasYear) {
              builder.append(", ").append(trackYear);
            }
          } else if(hasAlbum) {
            builder.append(trackAlbum);
            if(hasYear) {
              builder.append(", ").append(trackYear);
            }
          } else {
            builder.append(trackYear);
          }

          label = builder.append(")").toString();
        }

        if(trackItem.hasShareableUri()) {
          // The label is never empty here, since the title is not, so a space always separates it
          // from the URI.
          trackLabel = (label.length() > 0 ? label + " " : label) + trackItem.uri;
        } else {
          trackLabel = label;
        }
      } else {
        // Without a title the bare URI is used, whether or not it counts as shareable.
        String bestDescription = trackItem.uri;
        if (bestDescription != null && bestDescription.length() > 0) {
          trackLabel = trackItem.uri;
        }
      }
    }
    // An empty trackLabel yields the bare format. Share callers compare the result with
    // getString(listening_to, "") to detect this and use a fallback title.
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Second step of a ringtone action, after the write-settings check. The request is stored first
   * so permission callbacks can resume it. If storage writes are allowed, the ringtone is set now;
   * otherwise a rationale dialog or the system prompt decides. The option doubles as the request
   * code that onRequestPermissionsResult switches on.
   */
  private void requestRingtonePermission(int option, int ringtonePosition) {
    this.permissionRequestCode = option;
    this.permissionItemPosition = ringtonePosition;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage writes are not
    // allowed.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      boolean through = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if(through) {
        this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override  // android.content.DialogInterface$OnClickListener
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              // -2 is the dialog's negative button and -1 its positive one. Refusing clears the
              // pending request; accepting asks the system and keeps the request for the result
              // callback.
              case -2: {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
                return;
              }
              case -1: {
                ActivityCompat.requestPermissions(Audio461174.this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, permissionRequestCode);
                return;
              }
              default: {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override  // android.content.DialogInterface$OnCancelListener
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionItemPosition = -1;
          }
        });
        return;
      }

      // When no rationale is needed, the system prompt is shown directly with the same request
      // code.
      ActivityCompat.requestPermissions(this, new String[]{
          "android.permission.WRITE_EXTERNAL_STORAGE"
      }, option);
      return;
    }

    // Maps menu options to the ringtone types that getRingtoneTypeName accepts: 1→1, 2→2, 3→4. Any
    // other option does nothing.
    switch(option) {
      case 1: {
        this.setRingtoneFromItem(ringtonePosition, 1);
        break;
      }
      case 2: {
        this.setRingtoneFromItem(ringtonePosition, 2);
        break;
      }
      case 3: {
        this.setRingtoneFromItem(ringtonePosition, 4);
        break;
      }
      default:
        break;
    }

    // Cleared only after the synchronous path; the asynchronous paths clear the request in their
    // callbacks.
    this.permissionRequestCode = -1;
    this.permissionItemPosition = -1;
  }

  /**
   * Asks the manager to load the playlist file, giving it a maximum age in milliseconds.
   * PlaylistManagerReceiver reacts to the manager's LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylistFromFile(long age) {
    Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.action.LOAD", null, this, Audio461174_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461174_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
    this.startService(intent);
  }

  /**
   * Fills the info fields for a live stream and shows dialog 2. It can be called from task
   * callbacks, so all dialog work is posted to the handler created with the activity. The task and
   * pending item are cleared first, so a cancel does not act on a finished fetch.
   */
  private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
    this.infoTask = null;
    this.pendingItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // The "getting track info" progress dialog (3) is removed before the info dialog (2) is
          // shown.
          removeDialog(3);
          String br = System.getProperty("line.separator");
          // The empty info is a shared sentinel compared by identity. It gives a title-only dialog
          // with no status block.
          if(trackInfo != null && trackInfo != TrackInfo2.emptyStreamInfo()) {
            String title = trackInfo.getSongTitle();
            // A current song title goes below the stream's title after a blank line, for example
            // "Radio One", blank line, "Song A".
            if(title.length() > 0) {
              trackInfoTitle = trackItem.title + br + br + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = trackItem.title;
            }

            // A non-zero status picks the online text. Each figure after it is on its own line.
            int online = trackInfo.status;
            String status = getString(online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status = status + br;
            status = status + getString(R.string.metadata_current_listeners, new Object[]{
                Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)
            });
            status = status + br;
            status = status + getString(R.string.metadata_peak_listeners, new Object[]{
                Integer.valueOf(trackInfo.peakListeners)
            });
            status = status + br;
            status = status + getString(R.string.metadata_max_listeners, new Object[]{
                Integer.valueOf(trackInfo.maxListeners)
            });
            status = status + br;
            status = status + getString(R.string.metadata_bitrate, new Object[]{
                Integer.valueOf(trackInfo.bitrate)
            });
            trackInfoShoutcast = status;
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }

          // Stream info has no artist, album or year. Empty strings make onPrepareDialog hide
          // those rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary colour and SHUFFLE tints the current icon
   * in the primary colour. A switch on a null mode throws NullPointerException.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton =
        (ImageButton) findViewById(R.id.indicator_shuffle);

    if(shuffleButton != null) {
      int color;
      switch(shuffleMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

          color = secondaryColor;
          break;
        }
        case SHUFFLE: {
          color = primaryColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Applies the mode to the local list and to the service's list, updates the indicator and saves
   * the choice. A null message saves without a toast, as the options menu uses.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
      String toastMessage) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist playlist =
        this.audioService != null ? this.audioService.getPlaylist() : null;
    if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
        playlist.shuffle();
      }
    }

    this.updateShuffleIndicator(shuffleMode);

    boolean hasToastMessage = (toastMessage != null);
    // Saved under PLAYLIST_MODE. getShuffleMode reads it first, so the choice outlives playlist
    // reloads.
    SharedPreferences preferences = this.getPlayerPreferences();
    if(preferences != null) {

      String key;
      key = shuffleMode.name();
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", key);
        editor.commit();
      }

    }

    if(hasToastMessage) {
      this.showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK shows the repeat-one icon
   * and ALL_TRACKS the plain icon, both in the primary colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      int color;
      switch(repeatMode) {
        case OFF: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          color = secondaryColor;
          break;
        }
        case ONE_TRACK: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

          color = primaryColor;
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          repeatButton.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));

          color = primaryColor;
          break;
        }
        default: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * The service gets the mode first so the track playing now follows it, then the local list, the
   * indicator and the saved REPEAT_MODE preference.
   */
  private void setRepeatMode(Playlist.RepeatMode playlistRepeatMode,
      String toastMessage) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(playlistRepeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = playlistRepeatMode;
    }

    this.updateRepeatIndicator(playlistRepeatMode);

    boolean hasToastMessage = (toastMessage != null);
    SharedPreferences preferences = this.getPlayerPreferences();
    if(preferences != null) {

      String key;
      key = playlistRepeatMode.name();
      SharedPreferences.Editor preferenceEditor = preferences.edit();
      if(preferenceEditor != null) {
        preferenceEditor.putString("REPEAT_MODE", key);
        preferenceEditor.commit();
      }

    }

    if(hasToastMessage) {
      this.showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart through the which argument (-1
   * positive, -2 negative). Dismissing the dialog any other way goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the caller reports playing and
   * the service holds this playlist, so playback of another playlist shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * True when the service holds this screen's playlist, whether it plays, is paused or is stopped.
   * False without a service or a playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null ? this.playlist
        .isSamePlaylist(this.audioService.getPlaylist()) : false;
  }

  /**
   * False without a cache service or a file name. Otherwise the name is resolved inside the
   * service's cache directory.
   */
  private boolean cachedFileExists(String fileName) {
    return this.cacheService != null && fileName != null && fileName.length() > 0
        && new File(this.cacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * True for a non-null URI that differs from the last one whose fetch failed, so a stream that
   * answered empty once is not queried again. A null URI gives false.
   */
  private boolean isNewHtml(String newHtml) {
    boolean htmlIsNew = false;
    if(newHtml != null && !newHtml.equals(this.lastBadHtml)) {
      htmlIsNew = true;
    }

    return htmlIsNew;
  }

  /**
   * First step of a ringtone action on devices that need the write-settings grant. Accepting opens
   * the system screen with request code 50, and onActivityResult resumes from the stored request.
   */
  private void requestWriteSettingsPermission(final int option,
      int ringtonePosition) {
    this.permissionRequestCode = option;
    this.permissionItemPosition = ringtonePosition;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2: {
            permissionRequestCode = -1;
            permissionItemPosition = -1;
            return;
          }
          case -1: {
            Intent intent = new Intent(
                "android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package URI opens the settings page for this app only.
            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
            startActivityForResult(intent, 50);
            return;
          }
          default: {
            permissionRequestCode = -1;
            permissionItemPosition = -1;
            return;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionItemPosition = -1;
          }
        };
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Passes newPlaylist to the service while keeping the service's place in it. A service list that
   * is a different playlist makes this return without any change. Otherwise the current index is
   * carried over: if the service's list is at 5 but its item 5 is no longer the current item, the
   * current item is looked up in the new list, by item and then by URI, say at 2, and the new list
   * is set to 2.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.prepareComparison();
        // Compared against the old local list. When the service already holds that very object,
        // index and state are taken over without searching.
        if(!servicePlaylist.isSameObject((Object) this.playlist)) {
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // -1 means the service's list has no current index, so the current item is looked up
          // instead.
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentTrack = this.audioService.getCurrentItem();
            if(currentTrack != null) {
              index = newPlaylist.indexOf(currentTrack);
              if(index == -1) {
                index = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index that was not found (-1) leaves the new list's own current index as it was.
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Set only when the service had a list. With none, the new list goes to the service as it
        // is.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Null or empty text shows nothing. Length 0 is Toast.LENGTH_SHORT.
   */
  private void showToast(String text) {
    if(text != null && text.length() > 0) {
      int length = 0;
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", length);
      }

      if(this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means "take the colours from the toolbar theme attribute". If that attribute resolves to 0,
   * primaryColor keeps its earlier value. The secondary colour is derived from the primary one
   * through the theme. Then the player controls are tinted: buttons, title and times in primary,
   * shuffle and repeat indicators in secondary.
   */
  private void applyThemeColors(int themeColor) {
    if(themeColor == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
        this.primaryColor = themeColor;
      }
    } else {
      this.primaryColor = themeColor;
    }

    // Without a toolbar theme, the secondary colour equals the primary one.
    this.secondaryColor = this.primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(themeResId != 0) {
      this.secondaryColor =
          ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), this.primaryColor);
    }

    ImageView playImageView = (ImageView) this.findViewById(R.id.play);
    if(playImageView != null) {
      playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    playImageView = (ImageView) this.findViewById(R.id.pause);
    if(playImageView != null) {
      playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
    if(trackTitleView != null) {
      trackTitleView.setTextColor(this.primaryColor);
    }

    trackTitleView = (TextView) this.findViewById(R.id.time_current);
    if(trackTitleView != null) {
      trackTitleView.setTextColor(this.primaryColor);
    }

    playImageView = (ImageView) this.findViewById(R.id.prev);
    if(playImageView != null) {
      playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    playImageView = (ImageView) this.findViewById(R.id.next);
    if(playImageView != null) {
      playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    playImageView =
        (ImageView) this.findViewById(R.id.indicator_shuffle);
    if(playImageView != null) {
      playImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    playImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if(playImageView != null) {
      playImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    trackTitleView = (TextView) this.findViewById(R.id.time_total);
    if(trackTitleView != null) {
      trackTitleView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Checks, in order, mounted storage, a playlist, a valid row, a track that is not a live stream,
   * and telephony for type 1. Each failed check shows a long toast and returns. When all pass,
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int ringtonePosition, int ringtoneType) {
    if(hasExternalStorage()) {
      AudioItem selectedItem = null;
      if(this.playlist != null) {
        if(this.playlist.isValidIndex(ringtonePosition)) {
          selectedItem = this.playlist.getItem(ringtonePosition);
        }

        // An invalid position leaves selectedItem null and leads to the "could not get selected
        // item" toast below.
        if(selectedItem != null) {
          if(selectedItem.trackType.isLiveStream()) {
            Object[] arrobject = new Object[]{
                this.getRingtoneTypeName(ringtoneType)
            };
            String errorString = this.getString(R.string.unable_to_set_live_stream, arrobject);
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            return;
          }

          // Type 1 is the phone ringtone, which needs a phone radio.
          if(!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    String errorString =
        this.getString(R.string.unable_to_set_no_external_storage,
            this.getRingtoneTypeName(ringtoneType));
    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String totalTime) {
    if(this.timeTotalView == null) {
      this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
    }

    if(this.timeTotalView != null) {
      this.timeTotalView.setText(totalTime);
    }

  }

  /**
   * Makes trackIndex current locally, then has the service play it with this playlist. Nothing is
   * started without an adapter item or a bound service, but the local index still moves. If the
   * service is not bound yet, the play intent is also used to bind.
   */
  private void playTrackAt(int trackIndex) {
    Intent playerIntent;
    AudioItem trackItem;
    PlaylistAdapter adapter;
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if(adapter != null) {
      trackItem = (AudioItem) adapter.getItem(trackIndex);
    } else {
      trackItem = null;
    }

    if(trackItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      playerIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playerIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackIndex);
      this.startService(playerIntent);
      // A null title view makes updatePlaybackUi take the title from the service again.
      this.trackTitleView = null;
      if(this.serviceBound) {
        this.updatePlaybackUi();
        return;
      }

      this.bindPending = true;
      // Flag 1 is Context.BIND_AUTO_CREATE. bindPending keeps onStart from binding a second time,
      // and serviceConnection updates the UI when the binding arrives.
      this.bindService(playerIntent, this.serviceConnection, 1);
    }

  }

  private void setCurrentTimeText(String currentTime) {
    if(this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
    }

    if(this.timeCurrentView != null) {
      this.timeCurrentView.setText(currentTime);
    }

  }

  private static String getEventKey() {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so callers must
   * map menu options first, as requestRingtonePermission does.
   */
  private String getRingtoneTypeName(int keyId) {
    int titleId;
    switch(keyId) {
      case 1: {
        titleId = R.string.ringtone;
        break;
      }
      case 2: {
        titleId = R.string.notification_sound;
        break;
      }
      case 4: {
        titleId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + keyId);
      }
    }

    String subject =
        this.getString(titleId);
    return subject;
  }

  private void setTrackTitleText(String trackTitle) {
    // statusText is stored even when the view is missing, so the placeholder checks and the saved
    // state still see the latest text.
    this.statusText = trackTitle;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(trackTitle);
    }

  }

  /**
   * Registers an empty playlist carrying the current modes and this class's name as id as the
   * manager's current playlist, then asks the manager to expand it from the resource arrays. The
   * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void loadExpandedPlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio461174_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander =
        new Playlist.PlaylistExpander(this);
    playlistExpander.folder = "Audio461174/playlist_4";
    playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    playlistExpander.shuffleMode = this.getShuffleMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.id = this.getClass().getName();
    // The manager receives the playlist through a static call, so it must be set before the
    // service starts.
    Audio461174_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461174_track_files);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461174_track_titles);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461174_track_descriptions);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461174_track_types);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461174_playlist.json");
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showRefreshItem();
  }

  /**
   * Creates the adapter on the first call and swaps the list in afterwards, then restores the
   * saved scroll position. When both a playlist and a service exist it may start playback: a
   * launch track wins over a pending refresh, and either is used once.
   */
  private void refreshList() {
    PlaylistAdapter adapter;
    if(this.recyclerView == null) {
      return;
    }

    if(this.recyclerView.getAdapter() == null) {
      PlaylistAdapter playlistAdapter = new PlaylistAdapter(
          this, this, this, this.playlist, R.layout.audio_list_row_audio461174);
      this.recyclerView.setAdapter(playlistAdapter);
    } else {
      adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListScroll();
    if(this.playlist != null && this.audioService != null) {
      if(this.autoPlayTrack >= 0) {
        boolean hasSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or paused on
        // another playlist. A playing service is never interrupted. For example, autoPlayTrack 3
        // with a stopped service plays track 3, and the request is dropped either way.
        if(this.audioService.isStopped() || this.audioService.isPaused() && !hasSamePlaylist) {
          this.playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        // Without a launch track, only a pending refresh may start playback, and then from track
        // 0.
        if(!this.refreshPending) {
          return;
        }

        boolean hasSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !hasSamePlaylist) {
          this.playTrackAt(0);
        }
      }

      this.refreshPending = false;
    }
  }

  /**
   * One preference file for the player modes (REPEAT_MODE, PLAYLIST_MODE). Mode 0 is
   * Context.MODE_PRIVATE.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", 0);
  }

  /**
   * Because readSavedRepeatMode falls back to OFF whenever preferences exist, the playlist and
   * service fallbacks apply only if getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode playlistRepeatMode = this.readSavedRepeatMode();
    if(playlistRepeatMode == null) {
      if(this.playlist != null) {
        playlistRepeatMode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        playlistRepeatMode = this.audioService.getRepeatMode();
      } else {
        playlistRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return playlistRepeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistShuffleMode = this.readSavedShuffleMode();
    if(playlistShuffleMode == null) {
      if(this.playlist != null) {
        playlistShuffleMode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        playlistShuffleMode = this.audioService.getShuffleMode();
      } else {
        playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistShuffleMode;
  }

  private Playlist.RepeatMode readSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = this.getPlayerPreferences();
    if(preferences != null) {
      String defaultName = Playlist.RepeatMode.OFF.name();
      String playlistRepeatModeName = preferences.getString("REPEAT_MODE", defaultName);
      // valueOf throws if the stored name is not a RepeatMode constant.
      repeatMode = Playlist.RepeatMode.valueOf(playlistRepeatModeName);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode readSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = this.getPlayerPreferences();
    if(preferences != null) {
      String playlistShuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
      playlistShuffleModeName = preferences.getString("PLAYLIST_MODE", playlistShuffleModeName);
      // valueOf throws if the stored name is not a ShuffleMode constant. A missing key falls back
      // to SEQUENTIAL.
      shuffleMode = Playlist.ShuffleMode.valueOf(playlistShuffleModeName);
    }
    return shuffleMode;
  }

  /**
   * Scrolls to the row saved by saveListState in this activity's own preferences, or to row 0 if
   * none was saved.
   */
  private void restoreListScroll() {
    SharedPreferences preferences = this.getPreferences(0);
    if(preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }

    }
  }

  /**
   * Stores the first fully visible row for restoreListScroll, with the playlist's state and
   * current index. -1, reported when no row is fully visible or the list is empty, is stored as 0.
   */
  private void saveListState() {
    if(this.layoutManager != null) {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(index == -1) {
        index = 0;
      }

      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        if(preferenceEditor != null) {
          preferenceEditor.putInt("listIndex", index);
          if(this.playlist != null) {
            preferenceEditor.putString("playerState", this.playlist.playbackState.name());
            preferenceEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          preferenceEditor.commit();
        }

      }
    }
  }

  /**
   * Settings.System.canWrite exists only from API 23. Earlier versions always get true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if(Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * "phone" is Context.TELEPHONY_SERVICE. A device with no telephony manager counts as having
   * telephony, and only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only MEDIA_MOUNTED counts. A read-only mount does not.
   */
  private static boolean hasExternalStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showRefreshItem() {
    // Expanding the refresh item shows its action view, which serves as the progress indicator.
    if(this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
    // progress is started later in onCreateOptionsMenu when the item does not exist yet
    this.progressRunning = this.refreshMenuItem == null;
  }

  private void hideRefreshItem() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressRunning = false;
  }

  /**
   * Finds the seek bar again on every call, since onStop drops it. When the service holds this
   * playlist, the bar is enabled and filled from the service. Otherwise everything is reset to
   * 0:00 with the "no track" title.
   */
  private void updatePlaybackUi() {
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the view was dropped, no text is set, or the
          // placeholder shows, so a message set by the receivers is kept.
          if(this.trackTitleView == null || this.statusText == null || this
              .statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitleText(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getCurrentPosition();
          // -1 means the service has no position, so the bar and label show 0:00.
          if(position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTimeText(TimeFormatter.formatTime(position));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }

          int totalDuration = this.audioService.getDuration();
          if(totalDuration != -1) {
            this.setTotalTimeText(TimeFormatter.formatTime(totalDuration));
          } else {
            this.setTotalTimeText("0:00");
          }

          if(this.audioService.isPlaying()) {
            // Starts the one-second polling loop in progressUpdater, which keeps itself going only
            // while the service plays.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by the code also calls this listener,
                // and without the check it would seek back.
                if(fromUser && audioService != null) {
                  if(isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                  }

                  setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar bar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar bar) {
              }
            };
        this.seekBar.setOnSeekBarChangeListener(seekListener);
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitleText(this.getString(R.string.no_track));
        this.showStatusBlink();
        // Rows are redrawn so that no row stays marked as playing.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Hands the current list to the manager statically, then asks it to write the list to the
   * playlist file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.action.SAVE", null, this, Audio461174_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461174_playlist.json");
    Audio461174_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Stops blinking and leaves the time visible. It does nothing unless both the blinker and the
   * label exist.
   */
  private void showStatusBlink() {
    if(this.blinker != null && this.timeCurrentView != null) {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the defaults and builds the service connections and runnables, which all capture this
   * activity. The Handler is bound to the thread that creates the activity.
   */
  public Audio461174() {
    this.themeId = -1;
    this.permissionRequestCode = -1;
    this.permissionItemPosition = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    // Both colours keep this initial value when applyThemeColors is given -1 and finds no toolbar
    // theme.
    this.primaryColor = -536870913;
    this.secondaryColor = -536870913;
    this.serviceBound = false;
    this.bindPending = false;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.shareInBar = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.serviceConnection = new ServiceConnection() {
      // Order on connect: refresh the UI, restore the paused blink, share or hand over the
      // playlist, run a pending launch track or refresh, then set the indicators from the saved
      // modes.
      @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        serviceBound = true;
        updatePlaybackUi();
        if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if(blinker != null) {
            blinker.start();
          }
        }

        if(playlist != null && audioService != null) {
          Playlist servicePlaylist =
              audioService.getPlaylist();
          // A non-empty service list for another playlist is left alone, and this playlist is not
          // pushed to the service.
          if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(Audio461174.this.playlist.isSamePlaylist(servicePlaylist)) {
              // Adopting the service's own object means the index changes the service makes show
              // directly in this list and in the adapter.
              Audio461174.this.playlist = servicePlaylist;
              audioService.retryCount = 0;
              audioService.setAutoResume(false);
              PlaylistAdapter adapter =
                  (PlaylistAdapter) recyclerView.getAdapter();
              if(adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            // An empty or missing service list is replaced by this playlist without starting
            // playback.
            audioService.setPlaylist(Audio461174.this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
          }

          if(autoPlayTrack >= 0) {
            playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            refreshPending = false;
          } else if(refreshPending) {
            playTrackAt(0);
            refreshPending = false;
          }
        }

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        serviceBound = false;
      }
    };
    this.cacheServiceConnection = new ServiceConnection() {
      @Override public final void onServiceConnected(ComponentName name,
          IBinder binder) {
        // Cache service connected: the shared cache file is merged and removed first, then this
        // screen's own cache file is selected, and only then are the rows reconciled by a new
        // CacheSyncTask.
        Audio461174.this.cacheService =
            (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        cacheBound = true;
        Audio461174.this.cacheService.mergeAndDelete("audio_cache.dat");
        Audio461174.this.cacheService.setCacheFile("Audio461174_cache.dat");
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio461174.this;
        cacheSyncTask.execute();
      }

      @Override public final void onServiceDisconnected(ComponentName name) {
        // Disconnecting also drops pendingLoad.
        cacheBound = false;
        pendingLoad = null;
      }
    };
    // Each tick flips the current-time label. Since blinkVisible starts false, the first tick
    // hides it and the second shows it again.
    this.blinker = new BlinkTimer(new Runnable() {
      @Override public void run() {
        if (timeCurrentView != null) {
          if (blinkVisible) {
            timeCurrentView.setVisibility(View.VISIBLE);
          } else {
            timeCurrentView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });
    this.progressUpdater = new Runnable() {

      // Reposts itself every 1000 ms while the service plays, so polling ends by itself on pause
      // or stop. Without a seek bar the loop ends too.
      @Override public final void run() {
        if(Audio461174.this.audioService != null) {
          if(Audio461174.this.seekBar != null) {
            int newTime = Audio461174.this.audioService.getCurrentPosition();
            if(newTime != -1) {
              Audio461174.this.seekBar.setProgress(newTime);
              Audio461174.this.setCurrentTimeText(TimeFormatter.formatTime(newTime));
            } else {
              // An unknown position (-1) is still passed to setProgress, but the label shows 0:00.
              String zeroTimeString = "0:00";
              Audio461174.this.seekBar.setProgress(newTime);
              Audio461174.this
                  .setCurrentTimeText(zeroTimeString);
            }

            if(Audio461174.this.audioService.isPlaying()) {
              Audio461174.this.seekBar.postDelayed(Audio461174.this.progressUpdater, 1000L);
            }
          }
        }
      }
    };
  }

  @Override  // com.mivorio.dev717264.app887920.PlaylistAdapter$OnItemClickListener
  public final void onItemClick(int trackIndex) {
    // Negative positions, such as a row that is no longer in the adapter, are ignored.
    if(trackIndex < 0) {
      return;
    }

    this.playTrackAt(trackIndex);
    getEventKey();
    this.getActivityTitleForAnalytics();
  }

  @Override  // com.mivorio.dev717264.app887920.PlaylistAdapter$OnItemContextMenuListener
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    Playlist currentPlaylist = this.playlist;
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem trackItem = this.playlist.getItem(position);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with a phone radio, matching the check in
      // setRingtoneFromItem.
      if (this.ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio461174_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    boolean isDetailActivity = false;
    return isDetailActivity;
  }

  @Override
  protected boolean isParentReachable() {
    boolean isParentReachable =
        Audio461174.parentChecker.isReachable(this, "material");
    return isParentReachable;
  }

  @Override
  protected boolean isToolbarEnabled() {
    boolean isToolbarEnabled = true;
    return isToolbarEnabled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.permissionRequestCode != -1 && this.permissionItemPosition != -1) {
          this.requestRingtonePermission(this.permissionRequestCode, this.permissionItemPosition);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionItemPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if(view == null) {
      return;
    }

    int id = view.getId();
    if(id == R.id.play) {
      if(this.audioService != null) {
        // Play always hands this playlist to the service first, so pressing play switches the
        // service from another playlist to this one.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent playIntent =
            new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        // Player type 0 is the same value onStart and the context menu's download-and-play entry
        // send.
        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
        this.startService(playIntent);
        getEventKey();
        this.getActivityTitleForAnalytics();
      }
      return;
    }

    if(id == R.id.pause) {
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return;
    }

    if(id == R.id.stop) {
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return;
    }

    if(id == R.id.prev) {
      // When the service holds another playlist, the local current track moves without playing,
      // and the list is redrawn to show the new highlight.
      if(this.isPlayingCurrentPlaylist()) {
        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }

      if(this.playlist != null) {
        this.playlist.moveToPrevious();
        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
        if(listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }

        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      return;
    }

    if(id == R.id.next) {
      if(this.isPlayingCurrentPlaylist()) {
        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }

      if(this.playlist != null) {
        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      return;
    }

    if(id == R.id.indicator_shuffle) {
      // A toggle between SEQUENTIAL and SHUFFLE, using the saved mode rather than the playlist's.
      if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        return;
      }

      this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      return;
    }

    if(id == R.id.indicator_repeat) {
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
      switch(this.getRepeatMode()) {
        case OFF: {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          return;
        }
        case ONE_TRACK: {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          return;
        }
        case ALL_TRACKS: {
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          return;
        }
        default: {
          return;
        }
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if(itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if(groupId == 6) {
      if(this.playlist != null) {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if(trackItem != null) {
          this.pendingItem = trackItem;
          // showDialog(3) calls onPrepareDialog, which starts the fetch from pendingItem.
          this.showDialog(3);
        }
      }
      return true;
    }

    switch(groupId) {
      case 1: {
        if(this.ringtoneEnabled) {
          // Ringtone actions take two steps: the write-settings grant through the system screen
          // first, then the storage permission.
          if(this.canWriteSettings()) {
            this.requestRingtonePermission(1, itemId);
          } else {
            this.requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      }
      case 2: {
        if(this.notificationEnabled) {
          if(this.canWriteSettings()) {
            this.requestRingtonePermission(2, itemId);
          } else {
            this.requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      }
      case 3: {
        if(this.alarmEnabled) {
          if(this.canWriteSettings()) {
            this.requestRingtonePermission(3, itemId);
          } else {
            this.requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      }
      case 4: {
        if(this.shareEnabled) {
          Intent shareIntent = null;
          if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
              String label = this.buildTrackLabel(audioItem);
              // Share text falls back to the app's title when the label is empty or only the bare
              // format, that is, when the item has neither title nor URI.
              String shareText = label.length() == 0 || label.equals(this.getString(R.string.listening_to, ""))
                  ? this.getString(R.string.listening_to, FallbackTitle.getTitle(this, this.themeId))
                  : label;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if(shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      }
      case 11: {
        // Download, then play: a PendingIntent for the play action carries the row, the playlist
        // id, the manager prefix, the title and a nested PendingIntent that reloads the playlist
        // file, so playback can start with the list when the download finishes. It goes to the
        // bound cache service, or to the service by an intent when none is bound.
        if(this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if(trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator, so the play and load
            // intents do not replace each other.
            int requestCode = IdGenerator.nextId();
            Playlist currentPlaylist = this.playlist;
            String title = trackItem.title;
            Intent playIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            if(currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                Audio461174_PlaylistManager.getActionPrefix());
            if(title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
            }
            Intent loadIntent = Audio461174_PlaylistManager.buildLoadIntent(this, "Audio461174_playlist.json");
            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if(playPendingIntent != null) {
              if(this.cacheService != null) {
                this.cacheService.download(trackItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", playPendingIntent);
                this.startService(downloadIntent);
              }
              getEventKey();
              this.getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Download without autoplay, using the bound service or a DOWNLOAD intent. Live streams
        // and items that cannot be downloaded are skipped.
        if(this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if(trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
            if(this.cacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            } else {
              this.cacheService.download(trackItem.uri);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs the bound cache service; without it nothing happens.
        if(this.playlist != null && this.cacheService != null) {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if(trackItem != null) {
            this.cacheService.cancelDownload(trackItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        // Both groups play the chosen row, the same way a tap on it does.
        this.playTrackAt(itemId);
        getEventKey();
        this.getActivityTitleForAnalytics();
        break;
      }
      case 16: {
        // Pause and stop apply only when the row is the service's current item in this same
        // playlist, so another screen's playback is not touched.
        if(this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      case 17: {
        if(this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      case 18: {
        // Restart from the beginning: the current row seeks to 0 and its saved progress is reset.
        // Another row only has its saved progress reset, which needs the cache service.
        if(this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if(this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if(this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
            changed = true;
          }

          if(changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // Deletes the downloaded file, through the bound cache service or a DELETE intent when
        // none is bound.
        if(this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if(trackItem != null) {
            if(this.cacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
                  null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", trackItem.uri);
              this.startService(deleteIntent);
            } else {
              this.cacheService.deleteDownload(trackItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio461174_activity_title);
    ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        // 8 is View.GONE.
        controlsStub.setVisibility(8);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) this.findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    // The layout must contain R.id.recycler; the calls below assume it is there.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = FallbackTitle.getTitleId(this);
    }

    boolean gettingTrackInfo;
    if (savedState != null) {
      gettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = savedState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      // A restored pendingItem counts as an info fetch in progress, which selects a maximum age of
      // 0 for the file load below.
      if (this.pendingItem != null) {
        gettingTrackInfo = true;
      }

      this.trackInfoTitle = savedState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedState.getString("TrackInfoArtist");
      this.trackInfoYear = savedState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitleText(this.statusText);
      }

      this.progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent launchIntent = this.getIntent();
    if (launchIntent != null && savedState == null) {
      // The launch track is read only on a fresh start, so recreation after rotation does not
      // start it again.
      this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }

    this.refreshPending = false;
    // When the manager is not loading, an expandable playlist is loaded from its file. A fixed
    // one is built directly from the resource arrays.
    if (!Audio461174_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461174_track_types,
          R.array.Audio461174_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours. 0 is used when the info dialog was showing or a fetch was
        // pending.
        this.loadPlaylistFromFile(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander p1 = new Playlist.PlaylistExpander(this);
        p1.folder = "Audio461174/playlist_4";
        Playlist.PlaylistExpander p2 = p1.addTracks(this, R.array.Audio461174_track_files,
            R.array.Audio461174_track_titles, R.array.Audio461174_track_descriptions,
            R.array.Audio461174_track_types);
        p2.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        p2.shuffleMode = this.getShuffleMode();
        p2.repeatMode = this.getRepeatMode();
        p2.id = this.getClass().getName();
        this.playlist = p2.build();
        this.refreshList();
      }
    } else {
      if (savedState == null) {
        // On a fresh start while the manager is busy, expandability is computed again. After
        // recreation the restored flags are kept.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio461174_track_types, R.array.Audio461174_track_files);
      }

      // Shows the spinner if an expansion is already running, so its later reply ends it.
      if (Audio461174_PlaylistManager.isExpanding(this)) {
        this.showRefreshItem();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    // "window" is Context.WINDOW_SERVICE.
    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take its colours from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 3: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling only acts while a task runs. When the task has finished, its own callback
            // has already removed this dialog.
            if(infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        };
        pd.setOnCancelListener(cancelListener);

        return pd;
      }
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override  // android.content.DialogInterface$OnClickListener
          public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag on OK or cancel keeps a closed dialog from being saved and
            // restored as open.
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override  // android.content.DialogInterface$OnCancelListener
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };

        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
      }

      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if(this.shareInBar) {
      MenuItem shareItem =
          menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(2);
      }

      if(shareItem != null) {
        shareItem.setShowAsAction(2);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }

    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.progressRunning) {
        this.showRefreshItem();
      }

    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the content ad again into the same layout as in onCreate.
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if(this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        this.saveListState();
        this.loadExpandedPlaylist();
        getEventKey();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if(this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if(this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if(this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.share: {
        String playingText = "";
        // With a prepared service the text is listening_to(now playing text), plus a space and the
        // current URI when it can be shared, for example listening_to("Song A") + " " + uri. The
        // placeholder title adds nothing.
        if(this.audioService != null && this.audioService.isPrepared()) {
          String trackTitle = this.audioService.getNowPlayingText();
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this
              .getString(R.string.no_track))) {
            playingText = this.getString(R.string.listening_to, trackTitle);
          }

          AudioItem trackItem = this.audioService.getCurrentItem();
          if(trackItem != null && trackItem.hasShareableUri()) {
            if(playingText.length() > 0) {
              playingText = playingText + " ";
            }
            playingText = playingText + trackItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          playingText = this.buildTrackLabel(this.playlist.getCurrentItem());
        }

        String shareText = playingText.length() == 0 || playingText.equals(this.getString(R.string.listening_to, ""))
            ? this.getString(R.string.listening_to, FallbackTitle.getTitle(this, this.themeId))
            : playingText;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      }
      default:
        handled = false;
        break;
    }

    // super is called only for items not handled above.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    this.saveListState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch(id) {
      case 3: {
        final AudioItem eventItem = this.pendingItem;
        if(eventItem != null) {
          if(eventItem.trackType.isLiveStream()) {
            if(this.isNewHtml(eventItem.uri)) {
              this.pendingItem = eventItem;
              MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                @Override
                public void onError(String uri, int code) {
                  // onLoaded follows with the empty info, which records the address.
                }

                @Override
                public void onLoaded(TrackInfo2 info) {
                  // A null or empty reply records the URI in lastBadHtml before the dialog is
                  // shown.
                  if(info == null || info == TrackInfo2.emptyStreamInfo()) {
                    // remember the failing address so it is not queried again
                    lastBadHtml = eventItem.uri;
                  }
                  showTrackInfo(eventItem, info);
                }
              });
              this.infoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{eventItem.uri});
              return;
            }

            showTrackInfo(eventItem, TrackInfo2.emptyStreamInfo());
            return;
          }

          this.pendingItem = eventItem;
          TrackInfoListener trackInfoLoader = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // A null result becomes an empty TrackInfo, so the title falls back to the item's
              // and the other rows hide.
              TrackInfo tags = info != null ? info : new TrackInfo();
              String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
              trackInfoTitle = title != null && title.length() > 0 ? title : eventItem.title;
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = eventItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };

          if(eventItem.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoLoader);
            this.infoTask = assetTrackInfoTask;
            try {
              String fileName = eventItem.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Assets live under the playlist folder when there is one: folder
              // "Audio461174/playlist_4" and file "a.mp3" give "Audio461174/playlist_4/a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
              return;
            } catch(IOException e) {
              // An asset that cannot be opened shows the dialog with empty info instead of leaving
              // the progress dialog up.
              e.printStackTrace();
              this.infoTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override  // java.lang.Runnable
                  public void run() {
                    showTrackInfo(eventItem, TrackInfo2.emptyStreamInfo());
                  }
                });
              }
              return;
            }
          }

          StreamInfoTask metadataFetchTask = new StreamInfoTask(trackInfoLoader);
          this.infoTask = metadataFetchTask;
          metadataFetchTask.execute(new String[]{eventItem.uri});
          return;
        }

        // The removal is posted so it runs after showDialog has returned.
        if(this.handler != null) {
          this.handler.post(new Runnable() {
            @Override  // java.lang.Runnable
            public void run() {
              removeDialog(3);
            }
          });
        }
        return;
      }
      case 2:
        // Fills dialog 2 from the trackInfo fields. Artist, album, year, stream status and
        // description each show heading, divider and text only when non-empty, and are hidden
        // otherwise. A missing title shows the "no title" text.
        if(this.showingTrackInfo && this.trackInfoView != null) {
          TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if(title != null) {
            String titleText;
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
              titleText = this.trackInfoTitle;
            } else {
              titleText = this.getString(R.string.track_has_no_title);
            }

            title.setText(titleText);
          }

          View heading = this.trackInfoView.findViewById(R.id.artist_heading);
          View line = this.trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
              text.setText(this.trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }

            if(line != null) {
              line.setVisibility(View.GONE);
            }

            if(text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.album_heading);
          line = this.trackInfoView.findViewById(R.id.album_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
              text.setText(this.trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }

            if(line != null) {
              line.setVisibility(View.GONE);
            }

            if(text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.year_heading);
          line = this.trackInfoView.findViewById(R.id.year_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
              text.setText(this.trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }

            if(line != null) {
              line.setVisibility(View.GONE);
            }

            if(text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          line = this.trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
              text.setText(this.trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }

            if(line != null) {
              line.setVisibility(View.GONE);
            }

            if(text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = this.trackInfoView.findViewById(R.id.description_heading);
          line = this.trackInfoView.findViewById(R.id.description_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
              text.setText(this.trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if(scrollView != null) {
                // The scroll is posted so it applies after the new description has been laid out,
                // and restores the position saved in onSaveInstanceState.
                scrollView.post(new Runnable() {
                  @Override  // java.lang.Runnable
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if(heading != null) {
              heading.setVisibility(View.GONE);
            }

            if(line != null) {
              line.setVisibility(View.GONE);
            }

            if(text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        return;
      default:
        return;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem =
        menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu shuffleSubMenu =
          shuffleItem.getSubMenu();
      if(shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode =
            this.getShuffleMode();
        Playlist.ShuffleMode shuffleSequential =
            Playlist.ShuffleMode.SEQUENTIAL;
        int shuffleOption;
        if(shuffleMode == shuffleSequential) {
          shuffleOption = R.id.shuffle_mode_off;
        } else {
          shuffleOption = R.id.shuffle_mode_on;
        }

        MenuItem sequentialOrOn = shuffleSubMenu.findItem(shuffleOption);
        if(sequentialOrOn != null) {
          sequentialOrOn.setChecked(true);
        }
      }
    }

    shuffleItem = menu.findItem(R.id.repeat_mode);
    if(shuffleItem != null) {
      SubMenu repeatSubMenu = shuffleItem.getSubMenu();
      if(repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode =
            this.getRepeatMode();

        int repeatOption = R.id.repeat_mode_off;
        switch(repeatMode) {
          case ONE_TRACK: {
            repeatOption = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            repeatOption = R.id.repeat_mode_all;
            break;
          }
          default:
            break;
        }

        MenuItem menuItem = repeatSubMenu.findItem(repeatOption);
        if(menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
    switch(requestCode) {
      case 1: {
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtoneFromItem(permissionItemPosition, 1);
        }
        break;
      }
      case 2: {
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtoneFromItem(permissionItemPosition, 2);
        }
        break;
      }
      case 3: {
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtoneFromItem(this.permissionItemPosition, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        break;
      }
    }

    this.permissionRequestCode = -1;
    this.permissionItemPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // After a restart an expandable playlist is refreshed from the manager: expanded again, or
    // reloaded from a file up to a day old (also when no playlist has arrived yet).
    if(this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio461174_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.loadExpandedPlaylist();
        return;
      }

      // Any other status leaves an existing playlist as it is.
      if(status == PlaylistStatus.SAVED || this.playlist == null) {
        this.loadPlaylistFromFile(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if(this.pendingItem != null) {
      String key = "GettingTrackInfo";
      outState.putParcelable(key, this.pendingItem);
    }

    String lastBadHtmlKey = "LastBad7Html";
    String lastBadHtml = this.lastBadHtml;
    outState.putString(lastBadHtmlKey, lastBadHtml);

    String showingTrackInfoKey = "ShowingTrackInfo";
    boolean showingTrackInfo = this.showingTrackInfo;
    outState.putBoolean(showingTrackInfoKey, showingTrackInfo);

    boolean showingInfo = this.showingTrackInfo;

    if (showingInfo) {
      View scrollView = this.trackInfoView;

      if (scrollView != null) {
        int scrollRef = R.id.scrollview;

        scrollView = scrollView.findViewById(scrollRef);

        if (scrollView != null) {
          int trackInfo = scrollView.getScrollY();
          this.trackInfoScrollY = trackInfo;
          String saveScroll2 = "TrackInfoScrollY";
          int scrollState = this.trackInfoScrollY;
          outState.putInt(saveScroll2, scrollState);
        }
      }
    }

    String key2 = "TrackInfoTitle";
    String trackInfoTitle = this.trackInfoTitle;
    outState.putString(key2, trackInfoTitle);

    key2 = "TrackInfoAlbum";
    trackInfoTitle = this.trackInfoAlbum;
    outState.putString(key2, trackInfoTitle);

    key2 = "TrackInfoArtist";
    trackInfoTitle = this.trackInfoArtist;
    outState.putString(key2, trackInfoTitle);

    key2 = "TrackInfoYear";
    trackInfoTitle = this.trackInfoYear;
    outState.putString(key2, trackInfoTitle);

    key2 = "TrackInfoShoutcast";
    trackInfoTitle = this.trackInfoShoutcast;
    outState.putString(key2, trackInfoTitle);

    key2 = "TrackInfoDescription";
    trackInfoTitle = this.trackInfoDescription;
    outState.putString(key2, trackInfoTitle);

    key2 = "StartProgressWhenActionReady";
    showingInfo = this.progressRunning;
    outState.putBoolean(key2, showingInfo);

    key2 = "NeedRefreshAction";
    showingInfo = this.needRefreshAction;
    outState.putBoolean(key2, showingInfo);

    key2 = "PlaylistIsExpandable";
    showingInfo = this.playlistExpandable;
    outState.putBoolean(key2, showingInfo);

    key2 = "StatusText";
    trackInfoTitle = this.statusText;
    outState.putString(key2, trackInfoTitle);
  }

  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.bindPending) {
      this.bindPending = true;
      Intent startIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
      this.bindService(startIntent, this.serviceConnection, 1);
    }
    if(!this.cacheBound) {
      this.bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
          AudioCacheService.class), this.cacheServiceConnection, 1);
      // Set at call time, so a second onStart before the connection arrives does not bind again.
      this.cacheBound = true;
    }

    if(this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev717264.app887920.Audio461174.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    // Runs before the service has connected, so the screen may show the reset state until
    // onServiceConnected refreshes it.
    this.updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio461174_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // A pending bind is undone too, since bindService was already called even if the connection
    // has not arrived.
    if (this.serviceBound || this.bindPending) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    if (this.cacheBound) {
      this.unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.showStatusBlink();
    this.hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarBackgroundColor, int playlistHighlightColor) {
    if (toolbarBackgroundColor != -1) {
      this.toolbarColor = toolbarBackgroundColor;

      int themeStylingView = R.id.music_controls;

      LinearLayout themeStyling = (LinearLayout) this.findViewById(themeStylingView);

      if (themeStyling != null) {
        themeStyling.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(playlistHighlightColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

}
