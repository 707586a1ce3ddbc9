/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cache-state bookkeeping. The
 * Audio461190_PlaylistManager service loads, expands and saves the playlist, and reports back
 * through local broadcasts. onStart binds both services and registers three local receivers;
 * onStop saves the list if needed, cancels the cache sync, unbinds and unregisters. Player
 * commands are intents whose actions come from the bound service, while the UI follows the
 * service's broadcasts and a one-second position poll. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the activity's playlist and the service's, and track details are
 * fetched in the background behind progress dialog 3 and then shown in dialog 2.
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
import android.content.res.AssetManager;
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

public class Audio461190 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Context menu group ids
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_CACHE = 11;
    private static final int CTX_MENU_CACHE_OFFLINE = 12;
    private static final int CTX_MENU_CACHE_REMOVE = 13;
    private static final int CTX_MENU_PLAY = 14;
    private static final int CTX_MENU_PLAY_NOW = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_GOTO_BEGINNING = 18;
    private static final int CTX_MENU_DELETE = 19;
    /**
     * Keys used by onSaveInstanceState and read back in onCreate; each value is written and read
     * under the same key, so renaming only one side loses that value when the activity is
     * recreated.
     */
    private static final String GETTING_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_21_BUNDLE_KEY = "LastBad7Html";
    private static final String SHOWING_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String INFO_SCROLLY_BUNDLE_KEY = "TrackInfoScrollY";
    private static final String START_REFRESHING_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Playlist file handed to the playlist manager for LOAD, EXPAND and SAVE requests, and to
     * createLoadIntent for the pending reload sent along with download-and-play.
     */
    private static final String FILENAME = "Audio461190_playlist.json";
    /**
     * Request codes 1 to 3 are stored in pendingRequestCode and also used as the runtime
     * permission request code, so onRequestPermissionsResult can map them back to a
     * RingtoneManager type; REQ_WRITE_SETTINGS is only used with startActivityForResult.
     */
    private static final int REQ_RINGTONE = 1;
    private static final int REQ_NOTIFICATION = 2;
    private static final int REQ_ALARM = 3;
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * -1 means not yet resolved; onCreate sets it from FallbackTitle.getTitleId, and the value is
     * later passed to FallbackTitle.getTitle to build the share fallback text.
     */
    int themeColor = -1;
    /**
     * The trackInfo fields hold what dialog 2 shows. fillTrackInfo or the TrackInfoListener
     * callback fills them, onSaveInstanceState saves them and onCreate restores them, so the
     * dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up; null when no fetch is running. It
     * is saved as a parcelable, and a non-null restored value sets justRestored in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running details fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the result callbacks and showTrackInfo set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch ended with one of the error codes kept by
     * onError. isNewHtml compares against it, so that stream is shown with empty info and not
     * fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open, and cleared by its OK and cancel listeners. onPrepareDialog
     * fills dialog 2 only while it is set, and a saved true makes onCreate load the playlist with
     * a maximum age of 0.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Static, so it is shared by all instances of this activity; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private static boolean firstRun = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 in both means no sound request is waiting. They carry the sound type and track index
     * across the write-settings screen or the permission prompt; the cancel, negative-button and
     * permission-result paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the playback controls. applyThemeColors replaces both starting values from the
     * toolbar theme or the toolbar swatch, and inactiveColor marks the shuffle and repeat
     * indicators while those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * service is set from the binder in onServiceConnected. bindRequested stops onStart from
     * binding a second time before the connection arrives; onStop unbinds when either flag is set
     * and then clears both.
     */
    private AudioService service;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Takes bindService's return value in onStart, so it becomes true as soon as the bind is
     * accepted, before cacheConnection is called.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * All start true. Each flag gates both whether its item is offered in the row context menu and
     * whether onContextItemSelected acts on it; shareOptionEnabled does the same for the toolbar
     * share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * refreshItem is the refresh menu item once the options menu exists. If a refresh starts
     * before that, showRefreshAction sets startProgressWhenReady so onCreateOptionsMenu expands
     * the item later; needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * When true at service connection or in refreshList, track 0 is played and the flag is
     * cleared; onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * True when the track resources must be expanded by the playlist manager. It selects the
     * manager's load and expand path over building the playlist inline in onCreate, and makes
     * onStop save and onRestart reload the list.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on each blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there;
     * showTrackInfo relies on this to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view's visibility. startBlinking starts it, while the
     * Paused state, a paused service found at connection time and onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once, either
     * by the service connection or by refreshList, and then reset to -1 so it does not play again.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service for its position and reschedules itself one second later only while the
     * service is playing, so a pause or stop ends the loop. A position of -1 is passed to the seek
     * bar as is while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null && progressBar != null) {
                final int progress = service.getCurrentPosition();
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    progressBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (service.isPlaying()) {
                    progressBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the service field may end up null
            // here, so every use below checks it first.
            ServiceBinder playerBinder = (ServiceBinder)binder;
            service = (AudioService)(playerBinder.serviceReference.get());
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first show
            // whatever list the service already holds.
            refreshControls();
            // If the service is paused on this playlist, any blinking still running is stopped so
            // the time stays visible.
            if (service != null && isPlayingCurrentPlaylist()
                    && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // Reconciles the two lists. A non-empty service list that is the same playlist
            // replaces the activity's instance, keeping the service's current index and state, and
            // goes to the adapter. An empty or absent service list is replaced by the activity's.
            // A different non-empty list is left alone.
            if (playlist != null && service != null) {
                Playlist playlist2 = service.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        service.retryCount = 0;
                        service.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoResume(false);
                }
                // A pending autoplay index takes precedence over needsRefresh; both are consumed
                // here so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes now that the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)(cacheBinder.serviceReference.get());
            cacheBound = true;
            // mergeAndDelete is called with the shared cache file name before setCacheFile selects
            // this activity's own file, and the sync task starts only after both calls.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheFile("Audio461190_cache.dat");
            // A new CacheSyncTask runs on every connection to match cache entries with files on
            // disk and with the player's state. Its activity field must be set before execute
            // because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio461190.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adRequest = null;
        }
    };
    private String statusText;
    private int swatchColor;
    private TrackInfoLoader adRequest;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds each entry with the action as its group id and the row
        // position as its item id. For example, choosing the alarm entry on row 4 arrives as group
        // 3, id 4 and leads to applySoundWithPermission(REQ_ALARM, 4). An id of -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Remembers the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
            // fetch using trackInfoItem.
            case CTX_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download-and-play builds a PLAY intent for AudioService with the index, playlist id,
            // manager prefix and title, wraps it in a PendingIntent and hands it to the cache
            // download with autoplay set. Items that cannot be downloaded and live streams are
            // ignored.
            case CTX_MENU_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // A fresh request code for each PendingIntent, because PendingIntents
                        // whose intents differ only in extras would otherwise be matched to the
                        // same token.
                        int pendingIntentId = IdGenerator.nextId();
                        final Playlist playlist2 = playlist;
                        final String artistTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null,
                                Audio461190.this, AudioService.class);
                        playIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE",
                                0);
                        if (playlist2 != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.PLAYLIST_ID",
                                    playlist2.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461190_PlaylistManager.getActionPrefix());
                        if (artistTitle != null && !artistTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.TITLE",
                                    artistTitle);
                        }
                        Intent loadIntent = Audio461190_PlaylistManager.createLoadIntent(Audio461190.this, FILENAME);
                        playIntent
                                .putExtra(
                                        "com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                Audio461190.this,
                                                IdGenerator.nextId(),
                                                loadIntent,
                                                0));
                        PendingIntent autoPlayPending = PendingIntent
                                .getService(Audio461190.this, pendingIntentId,
                                        playIntent, 0);
                        // A null PendingIntent is treated as failure to start the audio service
                        // and reported in a toast.
                        if (autoPlayPending == null) {
                            Toast.makeText(
                                    Audio461190.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound the download is requested directly;
                            // without it the same request goes out as a DOWNLOAD intent that
                            // starts the cache service, with autoplay on and the pending play
                            // intent attached.
                            if (cacheService != null) {
                                cacheService.download(
                                        selectedItem.uri, false, true,
                                        autoPlayPending);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                        selectedItem.uri);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev717264.app887920.extra.AUTOPLAY",
                                        true);
                                serviceIntent
                                        .putExtra(
                                                "com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT",
                                                autoPlayPending);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            // Offline download follows the same path as download-and-play, without autoplay and
            // without a play intent.
            case CTX_MENU_CACHE_OFFLINE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case CTX_MENU_CACHE_REMOVE:
                // Cancelling needs the bound cache service; when it is not bound, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            // Like the download entries, this falls back to a DELETE intent that starts the cache
            // service when it is not bound.
            case CTX_MENU_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Both play entries start the track at this position through playTrack.
            case CTX_MENU_PLAY:
            case CTX_MENU_PLAY_NOW:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CTX_MENU_PAUSE:
                // Pause, and stop below, act only when the service holds this playlist and this
                // row is its current index, so choosing it on any other row does nothing.
                if (service != null && playlist != null) {
                    Playlist playingPlaylist = service.getPlaylist();
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist)
                            && playlist.isCurrentIndex(position);
                    if (isPlayingCurrentPlaylist) {
                        service.retryCount = 0;
                        service.setAutoResume(false);
                        Intent intent = new Intent(service.getPauseAction(), null,
                                Audio461190.this, service.getClass());
                        startService(intent);
                    }
                }
                return true;
            case CTX_MENU_STOP:
                if (service != null && playlist != null) {
                    Playlist playingPlaylist = service.getPlaylist();
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist)
                            && playlist.isCurrentIndex(position);
                    if (isPlayingCurrentPlaylist) {
                        service.retryCount = 0;
                        service.setAutoResume(false);
                        Intent intent = new Intent(service.getStopAction(), null,
                                Audio461190.this, service.getClass());
                        startService(intent);
                    }
                }
                return true;
            case CTX_MENU_GOTO_BEGINNING:
                // For the row being played, the player seeks to 0 and the cached progress is
                // reset. For any other row only the stored progress is reset, and only when the
                // cache service is bound. The list is redrawn only if something changed.
                if (service != null && playlist != null) {
                    boolean changed = false;
                    Playlist playingPlaylist = service.getPlaylist();
                    boolean wasPlaying = playlist.isSamePlaylist(playingPlaylist) && playlist.isCurrentIndex(position);
                    if (wasPlaying) {
                        service.retryCount = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CTX_MENU_RINGTONE:
                // Without the write-settings grant, the position and type are stored and the
                // system settings screen is offered first; onActivityResult picks the request up
                // again from the stored values.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQ_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQ_RINGTONE, position);
                    }
                }
                return true;
            case CTX_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQ_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQ_NOTIFICATION,
                                position);
                    }
                }
                return true;
            case CTX_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQ_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQ_ALARM, position);
                    }
                }
                return true;
            case CTX_MENU_SHARE:
                // The text comes from buildNowPlayingText; when that is empty, listening_to is
                // filled with a fallback title instead.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);

                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        FallbackTitle.getTitle(
                                                Audio461190.this,
                                                themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            Toast.makeText(
                                    Audio461190.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                Audio461190.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text for an item. For example, title "Song", album "Live", no composer and
     * genre "Jazz" give "Song (Live, Jazz)". A shareable uri is appended after a space. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artistTitle = "";

        if (item != null) {
            String trackPart = item.title;
            // Without a title only the uri is used, whether or not hasShareableUri is true, and no
            // album, artist or genre is added.
            if (trackPart != null && trackPart.length() > 0) {
                artistTitle = trackPart;

                String album = item.album;
                String composer = item.artist;
                String genre = item.genre;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasComposer = composer != null && composer.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;
                // The parts are joined with ", " inside one pair of parentheses in the order
                // album, artist, genre, skipping empty ones; for example, title "Song" with only
                // artist "X" and genre "Y" gives "Song (X, Y)".
                if (hasAlbum || hasComposer || hasGenre) {
                    artistTitle += " (";
                    if (hasAlbum) {
                        artistTitle += album;
                        if (hasComposer) {
                            artistTitle += ", " + composer;
                            if (hasGenre) {
                                artistTitle += ", " + genre;
                            }
                        } else if (hasGenre) {
                            artistTitle += ", " + genre;
                        }
                    } else {
                        if (hasComposer) {
                            artistTitle += composer;
                            if (hasGenre) {
                                artistTitle += ", " + genre;
                            }
                        } else if (hasGenre) {
                            artistTitle += genre;
                        }
                    }
                    artistTitle += ")";
                }
                if (item.hasShareableUri()) {
                    String areaPart = item.uri;
                    if (artistTitle.length() > 0) {
                        artistTitle += " ";
                    }
                    artistTitle += areaPart;
                }
            } else {
                String title = item.uri;
                if (title != null && title.length() > 0) {
                    artistTitle = item.uri;
                }
            }
        }
        artistTitle = artistTitle.length() == 0 ? "" : getString(R.string.listening_to, artistTitle);
        return artistTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(Audio461190.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // After the write-settings screen the stored sound request is run again if writing is
            // now allowed; otherwise it is dropped. resultCode is not used, and canWriteSettings
            // decides.
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request before the dialog opens so onActivityResult can resume it. OK opens the
     * system write-settings screen for this package; the negative button or a cancel clears the
     * stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();

        // Play hands the activity's playlist to the service first, so this button always plays
        // this list, from its current index or from index 0 when there is no playlist.
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.retryCount = 0;
                Intent intent = new Intent(service.getPlayAction(), null, Audio461190.this, service.getClass());
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, Audio461190.this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, Audio461190.this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist; otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(), null, Audio461190.this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio461190.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, Audio461190.this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio461190.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, while repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461190_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's content do not change the view's own
        // size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a details fetch was under way as the activity was destroyed; it forces the
        // playlist load below to use a maximum age of 0.
        boolean justRestored = false;
        if (themeColor == -1) {
            themeColor = FallbackTitle.getTitleId(Audio461190.this);
        }
        // Dialogs shown with showDialog are recreated by the framework, so restoring trackInfoItem
        // and the info fields lets onPrepareDialog refill dialog 2 or start the fetch for dialog 3
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_BUNDLE_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_21_BUNDLE_KEY);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_INFO_BUNDLE_KEY);
            if (trackInfoItem != null) {
                justRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString(INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLLY_BUNDLE_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_REFRESHING_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not play
        // it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // When the manager is not already loading, an expandable list is loaded from file with a
        // one-day limit of 86400000 ms, or 0 while track info is shown or being fetched, and a
        // non-expandable list is built here from the resource arrays. When a load is already under
        // way, only the refresh state is restored.
        if (!Audio461190_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461190_track_types,
                    R.array.Audio461190_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAgeMs = 86400000;
                if (showingTrackInfo || justRestored) {
                    maxPlaylistAgeMs = 0;
                }
                loadPlaylist(maxPlaylistAgeMs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461190/playlist_17";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio461190_track_files,
                        R.array.Audio461190_track_titles,
                        R.array.Audio461190_track_descriptions,
                        R.array.Audio461190_track_types);
                // The modes come from preferences so the built list agrees with the indicators.
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a running load, expandability is computed again; after
                // recreation the saved value is kept.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio461190_track_types,
                                R.array.Audio461190_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio461190_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio461190.this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the title color.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load FILENAME with the given age limit. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMs) {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.action.LOAD", null,
                Audio461190.this,
                Audio461190_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                FILENAME);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMs);
        startService(intent);
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; id 3 is the progress dialog shown during a fetch. Cancelling dialog 3
     * cancels the task and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh started before the menu existed is shown now, using the flag set by
        // showRefreshAction.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio461190.this, layout);
    }

    /**
     * Stops the blinker and cancels any details fetch, then clears trackInfoItem and the service
     * reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position yields an empty menu. Each added item uses the position as its id
        // and the action as its group, which onContextItemSelected reads back; the ringtone entry
        // appears only when hasPhoneService is true, matching the check in setAsSound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(
                        CTX_MENU_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CTX_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CTX_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CTX_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CTX_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                // With a prepared player the text is the service's now-playing text, skipping the
                // no_track placeholder, followed by the current item's uri when it is shareable;
                // otherwise the playlist's current item is described by buildNowPlayingText.
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentTrack);
                }

                // An empty result falls back to listening_to with the fallback title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, FallbackTitle.getTitle(Audio461190.this,
                            themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // result stays false for the shuffle entries, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when there is a playlist; without one the item goes
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, then the manager is asked to expand the
                // playlist again, and the spinner shows until PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground, so
     * restoreScrollPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year,
                // stream status and description each hide their heading, divider and text when
                // empty; the title falls back to track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView infoView = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                if (infoView != null) {
                    String titleValue = trackInfoTitle;
                    if (titleValue == null || titleValue.length() == 0) {
                        titleValue = getString(R.string.track_has_no_title);
                    }
                    infoView.setText(titleValue);
                }

                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out, and
                        // trackInfoScrollY restores the offset saved in onSaveInstanceState.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

            }
            break;
            case 3: {
                // A local copy is captured for the callbacks, because the field is cleared as soon
                // as results arrive.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // Live streams fetch metadata unless their uri equals lastBadHtml, in which
                    // case empty info is shown at once. Other items read their tags from an asset
                    // file or from the stream uri.
                    if (trackInfoItem.trackType.isLiveStream()) {
                        if (isNewHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            final MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackInfo2 result) {
                                    showTrackInfo(trackInfoItem, result);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only codes -3 and -1 keep the uri, so that stream is not
                                    // fetched again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            MetadataFetchTask downloadTask = new MetadataFetchTask(callback);
                            infoTask = downloadTask;
                            downloadTask.execute(trackInfoItem.uri);
                        } else {
                            showTrackInfo(trackInfoItem, TrackInfo2.emptyStreamInfo());
                        }
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        // The callback clears the fetch state and removes the progress dialog,
                        // then fills artist, album and year from the result or with empty strings,
                        // takes title and description from the item, clears the stream status and
                        // shows dialog 2.
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                infoTask = null;
                                Audio461190.this.trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = trackInfoItem.title;
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackInfoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (trackInfoItem.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                AssetManager assetManager = getAssets();
                                String fileName = trackInfoItem.uri;
                                // Asset uris are relative to the playlist's folder when it is set.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = assetManager.openFd(fileName);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(trackInfoItem,
                                                    TrackInfo2.emptyStreamInfo());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed on a later pass of the
                    // message loop rather than while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle and repeat modes each time the
        // menu is prepared; OFF and any other repeat mode map to repeat_mode_off.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                submenuItem = submenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the REQ_ constants, so a grant applies the stored track as the
        // matching sound type, while a denial or an empty result does nothing. The stored values
        // are cleared afterwards in all cases, including codes passed to the superclass.
        switch (requestCode) {
            case REQ_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back, an expanded result from the manager is expanded again, and a saved one, or
     * a playlist that never arrived, is reloaded with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461190_PlaylistManager.readStatus(Audio461190.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                long maxPlaylistAgeMs = 86400000;
                loadPlaylist(maxPlaylistAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is saved only while a fetch is running; on restore its presence sets
        // justRestored.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_INFO_BUNDLE_KEY, trackInfoItem);
        }
        String lastBadHtml2 = this.lastBadHtml;
        outState.putString(LAST_BAD_21_BUNDLE_KEY, lastBadHtml2);

        outState.putBoolean(SHOWING_INFO_BUNDLE_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is shown;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(INFO_SCROLLY_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        outState.putString(INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        outState.putBoolean(START_REFRESHING_BUNDLE_KEY,
                startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY,
                playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio461190.this);

        // The player is bound with a START intent rather than started. BIND_AUTO_CREATE creates
        // the service if needed, and bindRequested blocks a second bind until onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent(
                    "com.mivorio.dev717264.app887920.audio.action.START", null, Audio461190.this,
                    AudioService.class);
            playerIntent.putExtra(
                    "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE",
                    0);
            bindService(playerIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered through LocalBroadcastManager, so they see only broadcasts
        // sent inside this app. Each is registered once while its field is null and removed in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction(
                            "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction(
                            "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction(
                            "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction(
                            "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // This runs even before the connection arrives; with service still null the controls show
        // the idle state.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already busy saving.
        if (playlistExpandable && !Audio461190_PlaylistManager
                .isBusySaving(Audio461190.this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player connection is unbound even when only the request was made, because
        // bindService registers the connection as soon as it is called.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes refreshControls and setTrackTitle look the views up
        // again on the next start.
        titleView = null;
        progressBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady, so a refresh still
        // running is not shown when the menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the controls' background as it is; titleColor then goes to
        // applyThemeColors, where -1 again means the toolbar theme's color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives a newly loaded or expanded playlist to the service without losing its place. If the
     * service holds another playlist than the new one, and not the activity's instance, nothing
     * changes. Otherwise the new list's index follows the service: the service list's index when
     * that item is the service's current item, else the current item's position in the new list by
     * item, then by uri. For example, index 3 holding A while B plays, with B at 5 in the new
     * list, gives 5.
     */
    private void applyPlaylist(Playlist updatedPlaylist) {
        if (service == null || updatedPlaylist == null) {
            return;
        }

        Playlist currentServicePlaylist = service.getPlaylist();
        if (currentServicePlaylist != null) {
            Playlist.prepareComparison();
            // When isSameObject holds for the activity's list, the index matching is skipped and
            // only the playback state is copied.
            if (!currentServicePlaylist.isSameObject(playlist)) {
                if (!currentServicePlaylist.isSamePlaylist(updatedPlaylist)) {
                    return;
                }

                int serviceIndex = currentServicePlaylist.getCurrentIndex();
                AudioItem serviceItem;
                if (serviceIndex == -1
                        || !AudioItem.areSame(
                                currentServicePlaylist.getItem(serviceIndex),
                                service.getCurrentItem())) {
                    serviceItem = service.getCurrentItem();
                    if (serviceItem != null) {
                        serviceIndex = updatedPlaylist.indexOf(serviceItem);
                        if (serviceIndex == -1) {
                            serviceIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        serviceIndex = -1;
                    }
                }
                // An index that is not valid in the new list, such as -1 when the current item was
                // not found, leaves the new list's own index unchanged.
                if (updatedPlaylist.isValidIndex(serviceIndex)) {
                    updatedPlaylist.setCurrentIndex(serviceIndex);
                }
            }
            updatedPlaylist.playbackState = service.getPlaybackState();
        }

        service.setPlaylist(updatedPlaylist);
        service.retryCount = 0;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before sending the sound request. Without it, the request is
     * stored and the permission is requested, after a rationale dialog when the system advises
     * one, and onRequestPermissionsResult finishes the job. With it, setAsSound runs at once and
     * the stored values are cleared.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio461190.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
            return;
        }

        switch (requestCode) {
            case REQ_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For -1, activeColor is the toolbar theme's primary color, left unchanged when the theme
     * attribute does not resolve; otherwise it is the color passed in. inactiveColor is the
     * theme's secondary color against it, or equal to it. Buttons and time and title texts use
     * activeColor; shuffle and repeat start in inactiveColor until the indicator updates recolor
     * them.
     */
    private void applyThemeColors(int colorFromToolbar) {
        if (colorFromToolbar == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int themeSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(
                        Audio461190.this, toolbarThemeId));
                activeColor = themeSwatch;
            }
        } else {
            activeColor = colorFromToolbar;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(
                    this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; below that, writing settings is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid item,
     * that the item is not a live stream, and that a ringtone has a phone radio; each failure
     * shows a toast and stops. SetRingtoneService then gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.trackType.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
        ringtoneIntent.putExtra(
                "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneIntent.putExtra(
                "com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(ringtoneIntent);
    }

    /**
     * The view is looked up on first use and cached; when it is not found, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTimeText, for the total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        int r;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(type));
        }

        return getString(r);
    }

    /**
     * A device without a telephony service object counts as having a phone; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * When the service holds this playlist, the seek bar is enabled and, if the player is
     * prepared, set to its duration and position, with polling started while it plays. Otherwise
     * every control shows the idle state: disabled bar, 0:00 times, the no_track title, blinking
     * time and a redrawn list.
     */
    private void refreshControls() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (service != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (service.isPrepared()) {
                    progressBar.setMax(service.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, no text has been set, or the text is the no_track placeholder, so a
                    // message set by an ERROR broadcast stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int duration;
                    String text;
                    duration = service.getCurrentPosition();
                    if (duration != -1) {
                        progressBar.setProgress(duration);
                        text = TimeFormatter.formatTime(duration);
                    } else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    duration = service.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.formatTime(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (service.isPlaying()) {
                        // The first poll happens one second later, and progressRunnable keeps
                        // rescheduling itself from there.
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only drags by the user seek, and only
                // while the service holds this playlist, but the time label follows the thumb
                // either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingCurrentPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(
                                    TimeFormatter.formatTime(
                                            progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText mirrors the shown title and is saved across recreation; refreshControls and the
     * receivers compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the indicator, stores
     * the enum name under REPEAT_MODE and shows the optional toast. commit writes the preferences
     * synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor and ONE_TRACK the repeat-one icon in activeColor.
     * ALL_TRACKS first applies the theme's colorPrimary and then reaches the shared setColorFilter
     * below with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = activeColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reshuffles the activity's list, and the service's list too unless
     * hasSameOrder reports it already in the same order; turning it off only changes the mode
     * fields. The enum name is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted with inactiveColor; SHUFFLE keeps the current icon
     * and tints it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one already made rather
     * than creating another.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when isPlaying is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's list is the same playlist as the activity's, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return service != null && playlist != null && playlist.isSamePlaylist(
                service.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs currentTimeView to have been looked up already; the view is made visible at once
     * before the ticks start flipping it.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist to the index, then reads the row through the adapter; without an item or
     * a service no command is sent. The service gets this playlist, a zeroed retry count and a
     * PLAY intent with the index; titleView is dropped so the next title update finds the view
     * again, and the service is bound when not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter
                .getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.retryCount = 0;
                service.setAutoResume(false);
                Intent playerIntent = new Intent(service.getPlayAction(),
                        null, Audio461190.this, service.getClass());
                playerIntent.putExtra(
                        "com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackIndex);
                startService(playerIntent);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playerIntent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Clears the fetch state now and posts the dialog swap to the handler, so it runs on the main
     * thread even when called from a fetch callback.
     */
    private void showTrackInfo(final AudioItem item,
            final TrackInfo2 streamInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A file counts as cached only when the cache service is bound and a non-empty name exists in
     * its cache directory.
     */
    private boolean isCachedFile(String cacheKey) {
        return cacheService != null && cacheKey != null
                && cacheKey.length() > 0
                && new File(
                        cacheService.getCacheDirectory(), cacheKey)
                        .exists();
    }

    /**
     * Puts an expander with the current modes into the manager's current-playlist slot, then asks
     * the manager to expand the resource arrays into it and save the result to FILENAME. The list
     * arrives with the PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461190_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.folder = "Audio461190/playlist_17";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461190_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio461190_track_files);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio461190_track_titles);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio461190_track_descriptions);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio461190_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", FILENAME);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Fills the fields shown by dialog 2. Only the exact instance returned by
     * TrackInfo2.emptyStreamInfo() or null counts as "no stream info".
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info == null || info == TrackInfo2.emptyStreamInfo()) {
            trackInfoTitle = item.title;
            shoutcastText = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line; for example,
            // item "Radio" and song "Live Set" give "Radio", an empty line, then "Live Set".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
                    + lineBreak + lineBreak + info.getSongTitle()
                    : item.title;
            // The status text holds online or offline from status, then current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineBreak
                    + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + lineBreak
                    + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners)
                    + lineBreak
                    + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners)
                    + lineBreak
                    + getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        trackInfoShoutcast = shoutcastText;

        // Tag fields stay blank for streams; only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Mode preferences live in a named file, separate from the activity's getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
     * apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (service != null) {
                result = service.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws if the stored text is not a name of the current enum.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot rather than
     * through the intent, so the slot must be set before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.action.SAVE", null,
                Audio461190.this,
                Audio461190_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", FILENAME);

        Audio461190_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index when there is a playlist, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Same as loadRepeatMode, defaulting to SEQUENTIAL under PLAYLIST_MODE; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the new list, then restores the saved scroll
     * position. With both a list and a service, a pending autoplay track, or track 0 when
     * needsRefresh is set, is played only if the service is stopped or paused on another list, so
     * running playback is not interrupted; the request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio461190.this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio461190));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped()
                        || (service.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!needsRefresh) {
                return;
            } else {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped()
                        || (service.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            needsRefresh = false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        boolean delayedStart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            delayedStart = true;
        }
        startProgressWhenReady = delayedStart;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs on a background thread and reads the activity's playlist, services and cache directly.
     * For each item in the cache it clears downloaded flags when the network check fails or the
     * file is gone, promotes DOWNLOADED entries whose file exists, starts QUEUED downloads when
     * allowed, and marks PLAYING or STREAMING entries STOPPED unless they are the current item. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {
        Audio461190 activity;

        @Override
        protected final Boolean doInBackground(
                Void... params) {
            Audio461190 outerObject = activity;
            boolean result = false;
            final Playlist currentPlaylist = outerObject.playlist;
            if (currentPlaylist != null
                    && activity.cacheService != null) {
                boolean anyChanges = false;
                boolean cacheUsable = NetworkState.isAvailable();
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (activity.service != null) {
                    boolean ownsPlayingPlaylist = currentPlaylist.isSamePlaylist(
                            activity.service.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the place of
                    // the current item in the comparisons below.
                    AudioItem trackInfoItem = ownsPlayingPlaylist ? activity.service.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String cacheKey = audioItem.uri;
                        boolean sameAsPlaying = audioItem.isSameAs(trackInfoItem);
                        if (activity.cacheService.contains(cacheKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                            if (cacheItem.downloaded) {
                                if (!cacheUsable
                                        || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(cacheKey, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable
                                        && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(cacheKey, true);
                                } else {
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!ownsPlayingPlaylist || !sameAsPlaying)) {
                                activity.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                        // The current item of the playing list gets STREAMING, PLAYING or PAUSED
                        // from the service; when the service is neither playing nor paused the
                        // entry is left as it is and not counted as a change.
                        if (ownsPlayingPlaylist && sameAsPlaying) {
                            if (activity.service.isPlaying()) {
                                if (activity.service.isStreaming()) {
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.service.isPaused()) {
                                activity.cacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            anyChanges = true;
                        }
                    }
                } else {
                    // Without a player only the downloaded flags and DOWNLOADED states are matched
                    // against the files; play states are left alone.
                    int songCount = currentPlaylist.size();
                    for (int i = 0; i < songCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String cacheKey = audioItem.uri;
                        if (activity.cacheService.contains(cacheKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                            if (cacheItem.downloaded) {
                                if (!cacheUsable
                                        || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(cacheKey, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (cacheUsable
                                    && activity.isCachedFile(cacheItem.fileName)) {
                                activity.cacheService.setDownloaded(cacheKey, true);
                            } else {
                                activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                            }
                            anyChanges = true;
                        }
                    }
                }
                result = anyChanges;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so playback of a different
     * list does not change these controls. STATE_CHANGED updates buttons, blinking and title for
     * the new state and redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title, using no_track for empty text; ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE",
                        0);
                // Enum valueOf throws if the state extra is absent or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing: {
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // On stop the bar and time are reset and the title is cleared to an empty
                    // string unless it already shows no_track.
                    case Stopped: {
                        resetPlaybackDisplay();
                        updatePlayPauseButtons(false);
                        startBlinking();

                        if (statusText != null
                                && !statusText.equals(
                                        getString(
                                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPos = intent
                            .getIntExtra(
                                    "com.mivorio.dev717264.app887920.extra.SEEK_POSITION",
                                    0);
                    progressBar.setProgress(seekPos);
                    setCurrentTimeText(
                            TimeFormatter.formatTime(seekPos));
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While the player is stopped and a real title is shown, incoming non-empty
                    // text is replaced with an empty string.
                    if (service != null
                            && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. The new list itself is fetched through
     * Audio461190_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the new playlist to the service if it is idle or already plays this list
                boolean startNewAfterSaving = service != null
                        && (service.getPlaylist() == null
                                || service.getPlaylist().isSamePlaylist(playlist));

                Playlist loadedPlaylist = null;
                // The modes are read before the list is replaced, so the new list takes the
                // current modes rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio461190_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist lines the service up with the new list first; the loaded list
                    // is then saved back and, if the service was idle or on this list before,
                    // handed to it outright.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (startNewAfterSaving) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                    refreshControls();
                    if (service != null && isPlayingCurrentPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED except that the list is not saved here, since
                // the EXPAND request already asked the manager to save; the spinner is hidden even
                // when no list came back.
                boolean startNewAfterSaving = service != null
                        && (service.getPlaylist() == null
                                || service.getPlaylist().isSamePlaylist(playlist));

                Playlist expandedPlaylist = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                expandedPlaylist = Audio461190_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startNewAfterSaving) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev717264.app887920.Audio461190.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach this branch; an ERROR_EXPANDING status stops the
                // spinner and other statuses are ignored, while PLAYLIST_SAVED needs no action.
                String statusString = intent
                        .getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the time label, looking the bar up again if onStop dropped it; the
     * title and buttons are left to the caller.
     */
    private void resetPlaybackDisplay() {
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
}
