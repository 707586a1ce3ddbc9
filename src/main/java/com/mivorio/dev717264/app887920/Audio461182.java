/*
 * Runs a music screen that lists a playlist in a RecyclerView and binds to AudioService for
 * playback and to AudioCacheService for download state. It mirrors the service's state in a
 * play/pause bar, a seek bar, time labels and a track title. A playlist is either built in place
 * from resource arrays or loaded, expanded and saved through Audio461182_PlaylistManager, which
 * shares the Playlist object and reports back through local broadcasts; PlaylistManagerReceiver
 * passes the new list on to syncServicePlaylist and refreshTrackList. Services are bound and
 * receivers registered in onStart and released in onStop, so service calls check for a null
 * reference or a false bound flag. Shuffle and repeat modes persist in one preferences file and
 * the list's scroll position in another. Each row's context menu offers track info through managed
 * dialogs, sharing, and setting the track as a ringtone, notification or alarm sound after
 * write-settings and storage permission checks.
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

public class Audio461182 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Resource id from FallbackTitle.getTitleId, looked up once in onCreate while it is still -1.
     * The share actions pass it to FallbackTitle.getTitle when no track text is available.
     */
    int themeId = -1;
    /**
     * Last text handed to setTrackTitle. Several branches compare it with the no_track string to
     * decide whether a real title is showing. It is saved under StatusText and shown again after
     * recreation.
     */
    private String statusText;
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * stay set after onServiceDisconnected while serviceBound is false.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. A
     * disconnect or onStop clears it, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Permission request code and row position, carried across the asynchronous permission dialogs
     * and activity results. A value of -1 in either means nothing is pending; the completion and
     * cancel paths below reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Tint for the transport buttons and time labels, replaced by applyThemeColors with a color
     * from the toolbar theme or the palette swatch. indicatorColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested covers the gap after bindService is called and before the connection arrives,
     * so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and they are checked again
     * when an entry is chosen. shareInMenu decides whether the toolbar share action is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * True when the track arrays make the playlist expandable through the playlist manager. It
     * selects loading through the manager over building the list in place, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * autoPlayPending asks for track 0 once the service and the playlist are both ready.
     * pendingAutoPlayTrack asks for a given track and is read from the AutoPlayTrack intent extra
     * on a fresh start. Whichever of onServiceConnected and refreshTrackList first sees both
     * pieces consumes the request and resets it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is rebuilt for a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Alternates on each blinkTimer tick to hide and then show the current time while playback is
     * paused.
     */
    private boolean textBlinkState = false;
    /**
     * Created on the main thread, so runnables that task callbacks post here run on the main
     * thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that the refresh spinner was asked for before the refresh menu
     * item existed. needRefreshAction keeps that item in the menu. Both survive recreation through
     * the saved instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private int pendingAutoPlayTrack = -1;

    /**
     * Runs when the audio service binding completes. It adopts the service's list when that is the
     * same playlist, or hands this activity's list to the service when the service has none, and
     * then serves any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can yield null. Every later use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before updatePlayerUi so the controls reflect the live service.
            serviceBound = true;
            updatePlayerUi();
            // A paused service that plays this list restarts the time blink that onStop switched
            // off.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service list is replaced by this activity's list. A different
                // non-empty list is left alone and keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Share the service's copy so both sides see the same playback state
                        playlist = servicePlaylist;
                        // retryCount is reset and auto-resume is turned off whenever the service
                        // is given a list or shares one here, as elsewhere in this class.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter may not exist yet if the playlist has not been shown;
                        // refreshTrackList creates it later.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Unlike refreshTrackList, this plays the requested track without checking the
                // service's current state. Example: launched with AutoPlayTrack 4 and the list
                // already built in onCreate, track 4 starts as soon as the service connects,
                // because audioService was still null when onCreate called refreshTrackList.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed because getRepeatMode and getPlaylistMode can now fall back
            // to the service's values.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept; code that must know whether the binding is live checks
            // serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, merges the older audio_cache.dat store into it, points it at this
     * activity's own cache file and then starts CacheSyncTask to reconcile the state of each row.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCacheFile("Audio461182_cache.dat");
            // A new task is made for each connection; onStop cancels it and sets the field to
            // null.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio461182.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheView = null;
        }
    };

    /**
     * Builds "audio_event" from the lowercased prefix.
     */
    private static String getLogEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives playback broadcasts from the audio service through LocalBroadcastManager. It is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen mirrors playback of
            // its own list only.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

                switch (playState) {
                    case Stopped:
                        // seekBar is set to null in onStop and may not have been looked up again
                        // yet.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already reads no_track, which
                        // keeps that message in place.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows at once while the track is still preparing.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Reloads duration, position and title from the service and starts the
                        // progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // While playback is paused the current time blinks until another state or
                    // stopBlink ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Rows are redrawn so the adapter can mark the new state of the playing track.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar and, through TimeFormatter, the
                    // current-time label.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked when the service
                // has stopped and the title is not already no_track, so a stopped player does not
                // show a stale track name.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio461182_PlaylistManager. The loaded list is read from
     * getSharedPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Worked out before the field is replaced, because isSamePlaylist must compare
                    // against the list that was showing. A service with no playlist yet counts as
                    // playing this one.
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        playingPlaylist = true;
                    }
                }

                // The modes are read before the field is replaced. When no mode has been saved,
                // the new list then inherits the old list's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio461182_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the current list and the UI untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service and carries the current track over when
                    // the service plays an equivalent list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Asks the manager to save after a load; savePlaylist also stores this list as
                    // the manager's shared playlist.
                    savePlaylist();

                    // playingPlaylist can only be true when audioService was non-null above.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // When the service plays this list and is paused, the current time goes back
                    // to blinking.
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the manager rebuilds the list from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is requested here, because
                // expandPlaylist asks the manager to save after expanding. The refresh spinner
                // stops whether or not a list arrived.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio461182_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action here: it ends the spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * current track selected when the service was playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a list there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list simply receives the new one at the end.
            if (servicePlaylist != null) {
                // prepareComparison is called before the isSameObject and isSamePlaylist checks
                // that follow.
                Playlist.prepareComparison();
                // When the service holds a different object, the current track has to be carried
                // over by hand. A service list for another playlist is left untouched, and the
                // method returns without calling setPlaylist.
                if (servicePlaylist.isSameObject((Object) playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // Example: index 3 of the service list still holds the service's current item,
                    // so index 3 is kept. If the index is -1 or holds another item, the current
                    // item is searched for in the new list, first as an item and then by its uri.
                    // If neither search finds it, index stays -1 and the new list's selection does
                    // not change.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whether or not the index was
                // carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers registered with this manager see only broadcasts sent inside this app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461182_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout
        // instead of an id set on the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached so updatePlayPauseButtons can swap their
        // visibility without a lookup. This activity handles every transport click in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // trackList is used here and in several methods below without a null check, so the layout
        // has to provide R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = FallbackTitle.getTitleId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo is true when the track-info dialog was showing or a metadata fetch
        // was still pending. It removes the one-day load limit below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the uri whose metadata fetch last failed, so a live stream that failed
            // before is not fetched again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item counts as a track-info restore, just like a showing dialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            // The dialog's text fields are restored so the track-info dialog can be filled again
            // without a new fetch.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the saved title straight away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // pendingAutoPlayTrack is not saved in the instance state, so only a fresh launch reads
        // the auto-play request and a recreated activity keeps -1.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded through it and an
        // ordinary list is built in place from the four resource arrays.
        if (Audio461182_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461182_track_types, R.array.Audio461182_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms. The limit is passed as 0 instead
                // when track info is showing or being restored.
                long oneDayMsecs = 1000L * 60 * 60 * 24;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? oneDayMsecs : 0L);
            } else {
                // The built list takes the current shuffle and repeat modes and records this class
                // name as its owner; refreshTrackList then attaches it to the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio461182/playlist_11";
                Playlist.PlaylistExpander expander = builder.addTracks(
                        this,
                        R.array.Audio461182_track_files,
                        R.array.Audio461182_track_titles,
                        R.array.Audio461182_track_descriptions,
                        R.array.Audio461182_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // A load is already running, and its broadcast will supply the list. A fresh start
            // still has to work out playlistExpandable and the refresh action; after recreation
            // both came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461182_track_types, R.array.Audio461182_track_files);
            }
            // A running expansion shows the spinner again, or marks it for onCreateOptionsMenu
            // when the menu does not exist yet.
            if (Audio461182_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461182_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and the playlist's state each time the activity leaves the
        // foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a list the manager has already expanded is taken over, and a saved list is
        // reloaded with the one-day limit, as is a list that never arrived.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461182_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                long oneDayMsecs = 1000L * 60 * 60 * 24;
                loadPlaylist(oneDayMsecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        // Only a non-null pending item is stored; onCreate treats its presence as a track-info
        // restore.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing.
        // Otherwise TrackInfoScrollY is not written, and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still waiting for onServiceConnected is not repeated.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding was requested, so the flag is set before the
        // connection arrives and onStop can unbind it.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and set to null in onStop, so
        // these null checks keep a second onStart from registering it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is already held;
        // onServiceConnected refreshes them again once the binding is live.
        updatePlayerUi();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        // A color of -1 leaves the control bar's background unchanged. darkColor is passed on
        // either way, and applyThemeColors resolves -1 from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkColor);
    }

    /**
     * Resolves controlColor from darkColor, or from the toolbar theme's primary color when
     * darkColor is -1, and derives indicatorColor from the theme's secondary color. When the theme
     * attribute resolves to 0, controlColor keeps its previous value, which starts at 0xdfffffff,
     * and indicatorColor equals it. The transport buttons and time labels take controlColor; the
     * shuffle and repeat indicators take indicatorColor.
     */
    private void applyThemeColors(int darkColor) {
        if (darkColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                darkColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                controlColor = darkColor;
            }
        } else {
            controlColor = darkColor;
        }

        indicatorColor = controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), controlColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && Audio461182_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        // Cancelling ends the sync loop at its next isCancelled check, and AsyncTask then skips
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so later calls look them up again.
        // stopBlink leaves the time label visible.
        titleView = null;
        seekBar = null;
        stopBlink();

        // Collapses the refresh action and clears progressWhenReady.
        stopRefreshSpinner();
    }

    /**
     * True only when the service and this activity both have a list and isSamePlaylist matches
     * them. Most UI updates and service commands in this class depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no service, or with another list playing, the bar is reset to a disabled 0:00 state
     * that reads no_track. Otherwise it is filled from the prepared service and, while playing,
     * the progress updater is scheduled.
     */
    private void updatePlayerUi() {
        // Looked up again on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // An unprepared service leaves the maximum untouched and the progress at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is set yet or the title
                    // still reads no_track, so error messages and stopped-state text are not
                    // overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means there is no value, and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater reposts itself every 1000 ms while the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only drags by the user seek, and
                // only when the service plays this list; the time label follows the thumb in both
                // cases.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                                }
                            }
                        });

                // Pause shows only while the service is playing this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. The list position lives apart, in the activity's own
     * preferences.
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. With nothing saved, loadSavedRepeatMode returns OFF as its
     * default, so the playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode: the saved mode, which defaults to SEQUENTIAL, then the
     * playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; the same holds for ShuffleMode below.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeString);
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playback state and current index are saved with the
                        // position; commit writes them synchronously before it returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once, with this activity as click and context-menu listener; later
     * calls only swap its list. The saved scroll position is then restored and any auto-play
     * request is served.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461182));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on another list. Example: with the service paused on this
                // list, the request is dropped; with the service stopped, the track starts. The
                // request is cleared in both cases.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without an auto-play request nothing more is done.
                if (autoPlayPending == false) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when the playlist and the service are both set, so an earlier request
            // waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file and forwards maxAge as MAX_AGE_MILLISECS.
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.action.LOAD", null, this, Audio461182_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", Audio461182_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.action.SAVE", null, this, Audio461182_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", Audio461182_PLAYLIST_FILE);
        // The list is handed over through setSharedPlaylist before the SAVE intent is started, so
        // it is in place when the manager handles the intent.
        Audio461182_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a list built without tracks, with its folder, modes and owner set, and then asks
     * the manager to fill it from the four resource arrays and save it after expanding. The
     * spinner starts at once and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461182_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461182/playlist_11";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461182_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461182_track_files);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461182_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461182_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461182_track_types);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", Audio461182_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon, persists the mode
     * and shows the toast when one is given. Menu selections pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF, and any mode not listed, shows the plain repeat icon in indicatorColor. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in controlColor. The final
     * setColorFilter replaces any filter set inside the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int color;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = controlColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = controlColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shuffling reorders the local list first. The service's list is then shuffled too, unless
     * hasSameOrder reports that it already matches the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }

        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses indicatorColor. SHUFFLE keeps the current icon and uses
     * controlColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;

            case SHUFFLE:
                color = controlColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so later no_track comparisons see
        // the newest text.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time labels are looked up on first use and cached after that.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause only when isPlaying is true and the service plays this list; otherwise it shows
     * play. Each button is looked up if it has not been cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores visibility so that a blink stopped partway does not leave the time hidden. It does
     * nothing until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick toggles the current-time label: with textBlinkState false the label is hidden and
     * the flag becomes true, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (textBlinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        textBlinkState = !textBlinkState;
                    }
                }
            });

    /**
     * Polls the service for the position and reposts itself after 1000 ms while playback
     * continues. When playback stops the chain ends until updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Worked example: title "Song", artist "A", album "B", no year, uri "x.mp3" gives "Song (A, B)
     * x.mp3". Without a title only the uri is used, and with neither the result is empty. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackDesc = item.title;
            // Without a title the raw uri is used as it is, even when hasShareableUri would be
            // false.
            if (trackDesc == null || trackDesc.length() == 0) {
                trackDesc = item.uri;
                if (trackDesc != null && trackDesc.length() > 0) {
                    trackDescription = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts go inside the brackets. Examples: with album and year only,
                // the result is "Song (B, 1999)"; with year only, it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc += " (";
                    if (hasArtist) {
                        trackDesc += artist;
                        if (hasAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDesc += album;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }

                // The uri is appended only when the item reports a shareable one.
                if (item.hasShareableUri()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }

                trackDescription = trackDesc;
            }
        }

        return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
    }

    /**
     * Play hands the service this activity's list and starts its play action at the list's current
     * index, or at 0 without a list. Pause and stop send the service's actions. Prev and next go
     * to the service only when it plays this list; otherwise they move the local selection, or
     * show a toast when there is no list. Shuffle toggles, and repeat cycles through OFF,
     * ONE_TRACK and ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getLogEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the highlighted row changes; nothing starts playing.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
    }

    /**
     * Reuses one Toast, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getLogEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The list's index is set before the row's item is fetched from the adapter. Playback starts
     * only when the item exists and a service reference is held. If that reference is left over
     * from a lost binding, a new bind is made with the same intent; otherwise the UI is refreshed
     * at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", position);
                startService(intent);
                // Makes setTrackTitle look up the title view again.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Menu entries carry the row position as the item id and the action as the group id, matching
     * the cases in onContextItemSelected. Nothing is added for an invalid position. The info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, and -1 goes to the base class. The group id selects the
        // action; unknown groups also go to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(position);
                    if (itemInfo != null) {
                        pendingTrackItem = itemInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm first need permission to write system settings
            // where the platform asks for it, and then storage permission. Each path ends in
            // setRingtone. Groups 1, 2 and 3 map to request codes of the same values.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        handleWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        handleWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        handleWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Sharing sends plain text from buildTrackDescription through ACTION_SEND.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = buildTrackDescription(audioItem);
                            // buildTrackDescription wraps only non-empty text in the listening_to
                            // string. This fallback covers an empty result.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the row and has the cache service play it when the download is done. The
            // callback is a PendingIntent that starts AudioService with the track index, playlist
            // id and title, plus a second PendingIntent wrapping the manager's load intent for the
            // playlist file. Live streams and rows that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null && queuedItem.isDownloadable()) {
                        if (queuedItem.trackType.isLiveStream() == false) {
                            // Separate request codes from IdGenerator keep the PendingIntents
                            // distinct. PendingIntent.getService returns the existing one for an
                            // equal intent with the same request code, and extras do not count
                            // toward that equality.
                            int handle = IdGenerator.nextId();

                            Playlist callbackPlaylist = playlist;
                            int callbackPosition = position;
                            String callbackTitle = queuedItem.title;

                            Intent audioIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", callbackPosition);
                            audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                            if (callbackPlaylist != null) {
                                audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", callbackPlaylist.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461182_PlaylistManager.getActionPrefix());
                            if (callbackTitle != null && callbackTitle.isEmpty() == false) {
                                audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", callbackTitle);
                            }
                            Intent loadIntent = Audio461182_PlaylistManager.createLoadIntent(this, Audio461182_PLAYLIST_FILE);
                            audioIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent callbackIntent = PendingIntent.getService(this, handle, audioIntent, 0);
                            if (callbackIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that carries the autoplay
                                // callback.
                                if (audioCacheService != null) {
                                    audioCacheService.download(queuedItem.uri, false, true, callbackIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", queuedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(cacheIntent);
                                }
                                getLogEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // A plain download without autoplay, again skipping live streams and rows that cannot
            // be downloaded.
            case 12:
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null && queuedItem.isDownloadable()) {
                        if (queuedItem.trackType.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(queuedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", queuedItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null) {
                        audioCacheService.cancelDownload(queuedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getLogEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and the row is its current
            // track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track this restarts playback from 0 and resets its saved position. On
                    // any other row only the saved position is reset, and only if the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's download directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(queuedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", queuedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * State of the track-info dialog. It is saved and restored across recreation so the dialog can
     * be filled again without a fetch.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the row whose info is being fetched and trackInfoTask is the running
     * fetch. Both are cleared on completion, cancel or failure.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch ended with code -3 or -1. It is volatile so
     * that a write from the fetch callback is seen by the next check on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is showing; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the view from the
     * trackInfo fields. For the progress dialog it starts the fetch that later replaces the
     * progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view exists only after onCreateDialog has inflated it.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Each section's heading, rule and text are shown together when its value is
                // non-empty and hidden together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out, since
                            // scrolling earlier could not reach the saved offset. The offset is
                            // restored only when a description is present.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams get server metadata through MetadataFetchTask, unless this uri
                    // already failed with code -3 or -1. In that case the empty stream info is
                    // shown without a new fetch.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onError(String uri, int code) {
                                    // Only codes -3 and -1 keep the uri in lastBadHtml.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                    // onLoaded follows with the empty stream info.
                                }

                                // Removes the progress dialog and shows a toast with the title and
                                // the metadata error, on the main thread.
                                public void onCanceled() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        String text = item.title + " - " + getString(R.string.error_unable_to_get_metadata);
                                                        Toast.makeText(Audio461182.this, text, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onLoaded(final TrackInfo2 trackInfo) {
                                    trackInfoTask = null;
                                    if (trackInfo == null) {
                                        onCanceled();
                                        return;
                                    }
                                    // Compares identity with the shared empty instance, so an
                                    // empty result is treated as a failure and shown as the error
                                    // toast.
                                    if (trackInfo == TrackInfo2.emptyStreamInfo()) {
                                        onCanceled();
                                    } else {
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showTrackInfo(item, trackInfo);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.emptyStreamInfo());
                        }
                    } else {
                        // Files and other non-live tracks report their tags through
                        // TrackInfoListener: assets through AssetTrackInfoTask with an asset
                        // descriptor, everything else through StreamInfoTask with the uri.
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onCanceled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    String text = item.title + " - " + getString(R.string.error_unable_to_get_metadata);
                                                    Toast.makeText(Audio461182.this, text, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                if (info != null) {
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The info dialog shows the item's title and
                                                        // description with the artist, album and year from
                                                        // the tags, and an empty server section.
                                                        pendingTrackItem = null;
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        trackInfoTitle = item.title;
                                                        trackInfoArtist = info.artist;
                                                        trackInfoAlbum = info.album;
                                                        trackInfoYear = info.year;
                                                        trackInfoShoutcast = "";
                                                        trackInfoDescription = item.description;
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(DIALOG_TRACK_INFO);
                                                    }
                                                });
                                    }
                                } else {
                                    onCanceled();
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Audio461182/playlist_11" and uri "a.mp3" open
                                // "Audio461182/playlist_11/a.mp3"; a null or empty folder leaves
                                // the uri as it is.
                                String itemUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && "".equals(folder) == false) {
                                    itemUri = folder + "/" + itemUri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(itemUri);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    String text = item.title + " - " + getString(R.string.error_unable_to_play_track);
                                                    Toast.makeText(Audio461182.this, text, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio461182.this, R.string.track_no_longer_available, Toast.LENGTH_LONG).show();
                                }
                            });
                }
                break;
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one. While lastBadHtml is still
     * null, any non-null uri passes.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && html.equals(lastBadHtml) == false;
    }

    /**
     * Fills the info fields from a live stream's server data and, on the main thread, replaces the
     * progress dialog with the info dialog. Artist, album and year are cleared because stream info
     * has none.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String title;
                            String shoutcast;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (trackInfo != null && trackInfo != TrackInfo2.emptyStreamInfo()) {
                                String separator = System.getProperty("line.separator");
                                String infoDescription = trackInfo.getSongTitle();
                                // A non-empty song title goes below the item title after a blank
                                // line, made from two platform line separators.
                                if (infoDescription.length() > 0) {
                                    title = item.title + separator + separator + infoDescription;
                                } else {
                                    title = item.title;
                                }
                                // The server section's lines, in order: online when status is
                                // non-zero and offline at 0, current and unique listeners, peak
                                // listeners, maximum listeners, and bitrate.
                                shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            } else {
                                title = item.title;
                                shoutcast = "";
                            }
                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current shuffle and repeat modes; a repeat mode
        // not listed checks the off item.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                if (getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When shareInMenu is set, the share item is forced into the toolbar with its icon. The
        // refresh item is kept only when needRefreshAction is true, and a spinner asked for
        // earlier is shown now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat items need a playlist. The shuffle items leave handled false, so they are
        // also passed to the base class.
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before the manager rebuilds the list.
                saveListPosition();
                expandPlaylist();
                getLogEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Shares what the prepared service reports, with the current item's uri appended
                // when it is shareable. Without a prepared service, the local list's current item
                // is described instead. Empty text falls back to listening_to with the
                // FallbackTitle title.
                String trackDescription = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (trackTitle.equals(getString(R.string.no_track)) == false) {
                            trackDescription = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    trackDescription = buildTrackDescription(item2);
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (handled == false) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons go to onClickListener, which tells them apart by its which argument. A back
        // press or a touch outside the dialog goes to onCancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Example: when called from onCreate before the menu exists, refreshMenuItem is null and
     * progressWhenReady becomes true. onCreateOptionsMenu later calls this again; the action view
     * then expands and the flag drops back to false.
     */
    private void showRefreshSpinner() {
        boolean useIcon = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            useIcon = false;
        }
        progressWhenReady = useIcon;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Cancelling the progress dialog cancels a running fetch and removes the
     * dialog, so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that the row is valid, that the track is
     * not a live stream, and that telephony exists when a ringtone is asked for. It then sends the
     * item, folder and type to SetRingtoneService. Each failed check shows a toast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for error toasts; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Below VERSION_CODES.M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With storage permission already granted, the sound is set at once and the pending fields are
     * cleared. Otherwise a rationale dialog or the system prompt asks for it, and
     * onRequestPermissionsResult finishes the request with the stored position.
     */
    private void handleStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        // Holds the row position for the result callbacks.
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio461182.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues from there.
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                                startActivityForResult(grantIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If the permission is still missing, the request is
        // dropped; if it was granted, the flow moves on to the storage permission check with the
        // stored code and position.
        if (requestCode == 50) {
            if (canWriteSettings() == false) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            } else if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                handleStoragePermission(pendingRequestCode, pendingRingtoneType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after any result, so a denied request does nothing
        // further.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the service reference before the base class tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Checks for the named file inside the cache service's directory. It needs the bound service
     * and a non-empty name.
     */
    private boolean isCachedFileAvailable(String cachePath) {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getCacheDirectory(), cachePath).exists();
    }

    /**
     * Brings the cache state of every playlist item in line with the files
     * on disk and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background work reads the activity's
         * fields through it.
         */
        Audio461182 activity;

        CacheSyncTask() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once for the whole pass.
                boolean cacheUsable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Rows are matched against the service's current item only when the service
                    // plays this list; otherwise they are compared with AudioItem.empty().
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem itemAt = playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;

                            boolean isCurrentItem = itemAt.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an entry marked downloaded loses the mark when its file
                                // is gone or cacheUsable is false. An entry in state DOWNLOADED
                                // without the mark gains it when the file is present, and
                                // otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if ((cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) == false) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not a live stream. An entry left
                                // PLAYING or STREAMING that is not the current track of this list
                                // is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && itemAt.trackType.isLiveStream() == false) {
                                        activity.audioCacheService.download(itemAt.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (playingPlaylist == false || isCurrentItem == false)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry then mirrors the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded mark and the DOWNLOADED state
                    // are reconciled. Entries that are already consistent are skipped by continue
                    // and do not count as changes.
                    int count = playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem itemAt = playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean)result;
            if (isCancelled() == false && changed.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running cache reconciliation task, or null when none is running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playlist file name passed to the manager for loading, saving and expanding.
     */
    private static final String Audio461182_PLAYLIST_FILE = "Audio461182_playlist.json";

    /**
     * Permission request codes; the context menu's groups 1 to 3 map to them one to one.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    private SeekBar seekBar;
}
