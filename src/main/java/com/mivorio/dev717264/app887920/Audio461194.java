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
import android.graphics.Color;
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

/**
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's item and
 * context-menu listener, so a row tap arrives in onItemClick and a long press builds its menu in
 * onCreateItemContextMenu, whose items come back through onContextItemSelected.
 */
public class Audio461194 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Looked up once in onCreate and used later without null checks, so the audio_main layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Its first fully visible position is written to the activity's preferences in
     * saveListPosition and scrolled back to in restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Filled by serviceConnection once the bind completes and cleared only in onDestroy, so after
     * onStop it can still point at the service; most playback actions check it for null and do
     * nothing when it is missing.
     */
    private AudioService audioService;

    /**
     * True only after onServiceConnected; onStart binds only while this and bindingInProgress are
     * both false, so one start never issues two binds.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared in onStop, which unbinds whenever either flag is
     * set, because a bind that has been requested but not yet connected must still be released.
     */
    private boolean bindingInProgress = false;

    /**
     * Set from the cache service's binder in cacheConnection; download, cancel, progress and
     * delete actions use it directly when present and otherwise fall back to intents sent with
     * startService.
     */
    private AudioCacheService cacheService;

    /**
     * Holds the return value of bindService, so a bind the system refused stays false and is tried
     * again at the next onStart.
     */
    private boolean cacheBound;

    /*
        ringtonesEnabled - Menu item for setting a track as a ringtone is enabled.
     */
    private boolean ringtoneEnabled = true;

    /*
        notificationsEnabled - Menu item for setting a track as a notification sound is enabled.
     */
    private boolean notificationEnabled = true;

    /*
        alarmsEnabled - Menu item for setting a track as an alarm sound is enabled.
     */
    private boolean alarmEnabled = true;

    /*
        sharingEnabled - Menu item for sharing one of the tracks is enabled.
     */


    private boolean shareEnabled = true;

    /*
        sharingButtonEnabled - The sharing button in the main toolbar should be added
     */
    private boolean showShareAction = true;

    /**
     * These views are found lazily by the setters below the first time text is written, and the
     * setters quietly skip the write when the layout lacks the view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Replaced on every refreshPlaybackUi and nulled in onStop, which also stops seekUpdater from
     * touching it once the activity is no longer visible.
     */
    private SeekBar seekBar;

    /**
     * Flipped on every blinkTimer tick; the time label is shown when it was true and hidden when
     * it was false, so the label flashes while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown or removed.
     */
    private final Handler handler = new Handler();

    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start; -1 means none. refreshList
     * or onServiceConnected plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList and onServiceConnected start track 0; onCreate sets it false and only
     * those two methods clear it again.
     */
    private boolean pendingExpand;

    /**
     * Display rotation at creation time, read from the default display in onCreate.
     */
    private int lastRotation = -1;


    /*
        The playlist object used by the activity, not necessarily the current playlist in the
        service.
     */

    private Playlist playlist;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Instance Fields                                                                 ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    private Toast toast = null;


    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;


    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 leaves white with alpha 0xDF; this is
     * the tint used until applyThemeColors reads the toolbar theme.
     */
    private int accentColor = Color.WHITE - 0x20000000;
    /**
     * Starts equal to accentColor and is used for the shuffle and repeat indicators while those
     * modes are off.
     */
    private int mutedColor = Color.WHITE - 0x20000000;
    /**
     * Set from a primary swatch in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;


    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for playlists that the
     * PlaylistManager loads or expands and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it finds this set, and both start and stop paths clear it.
     */
    private boolean refreshPending;

    /**
     * The refresh menu item whose action view is expanded as a spinner, or null when the menu has
     * not been built yet or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled anew by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog is up; it is saved in the instance state and cleared by the
     * dialog's OK button or cancel, so a recreated activity knows to show the same details again.
     */
    private boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the dialog's scroll view, saved in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These strings hold the text the track-info dialog shows; an empty or null value hides the
     * matching heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Filled only for live streams from the fetched stream metadata; file tracks leave it empty so
     * its section is hidden.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * completion callbacks set it back to null.
     */
    TrackInfoTask infoTask;

    /**
     * Written from the metadata error callback, hence volatile; holds the URL whose last fetch
     * failed with code -3 or -1, so onPrepareDialog shows empty stream info for it instead of
     * fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Track whose details are being fetched; it is parcelled into the saved state so that a
     * recreated activity's progress dialog can restart the fetch in onPrepareDialog.
     */
    AudioItem pendingInfoItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean pausedByRetain;

    private TrackInfoLoader adHelper;

    /**
     * True when the playlist is managed by Audio461194_PlaylistManager; only then does onRestart
     * reload or re-expand it and onStop save it.
     */
    private boolean playlistExpandable;

    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so at most one
     * instance listens per started period.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Index picked once by FallbackTitle; its title fills the share text whenever no track
     * description could be built.
     */
    int fallbackIndex = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcasts stay inside the app's process, so these receivers see only what the app's
     * own services send.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ThemeHelper sThemeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; its result is handled in
     * onActivityResult, apart from the permission results that use codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Android Activity Life Cycle                                                     ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run first; every view lookup below assumes the content view has been set up by the
        // base class.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461194_activity_title);


        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout, and on a later lookup the stub itself is
        // gone, so the null check skips this block.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseVisibility
        // toggles them often; other buttons are only wired here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }

        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that adapter changes never change the RecyclerView's own size, so it can skip
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; the field starts at -1, so this lookup runs on the first
        // onCreate.
        if (fallbackIndex == -1) {
            fallbackIndex = FallbackTitle.getTitleId(this);
        }

        // Marks a restored state where a track-info dialog was showing or still fetching; it
        // forces a maximum age of 0 for the playlist load below.
        boolean statePlaying = false;

        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState, for example
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            statePlaying = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                statePlaying = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text that was visible before recreation; the view lookup inside
            // setTrackTitleText works because the controls were inflated above.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not play the auto-play track a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        pendingExpand = false;

        // While the manager is already loading, no second load is started; on a fresh start the
        // refresh-action flags are computed here, and a running expansion gets its spinner back.
        if (Audio461194_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio461194_track_types, R.array.Audio461194_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio461194_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            // Expandable playlists are loaded from the saved JSON file; the maximum age is
            // 86400000 ms, that is 24 × 60 × 60 × 1000, or 0 when a dialog state was restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461194_track_types, R.array.Audio461194_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || statePlaying ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built right here from four resource arrays under
                // the fixed asset folder, with the persisted shuffle and repeat modes and this
                // class's name as owner; refreshList then attaches the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461194/playlist_21";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio461194_track_files, R.array.Audio461194_track_titles, R.array.Audio461194_track_descriptions, R.array.Audio461194_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                refreshList();
            }
        }
        
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);

        // getDefaultDisplay can return null, which leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors read the accent from the toolbar theme rather than
        // from a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch so its callback no longer shows dialogs for this
        // instance, and forgets the pending item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Written only when a fetch is pending; a missing key reads back as null in onCreate,
        // which means no fetch to resume.
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll offset is read from the live scroll view only while the dialog is
        // showing; otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for recreation; onPause resets the flag.
        pausedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1, 2 and 3 are the request codes chosen in ensureStorageThenSetSound for ringtone,
        // notification and alarm; the sound is set only if the storage permission was granted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending sound request is dropped after any result, granted or not, including codes
        // passed on to the base class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position and current track each time the activity leaves the
        // foreground.
        saveListPosition();
        pausedByRetain = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read again on each start so a preference change takes effect when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);


        // Connect to the AudioService
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // Explicit intent to AudioService; BIND_AUTO_CREATE creates the service if it is not
            // running, and the result arrives later in serviceConnection.
            Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Cache service binding follows the same pattern; the connection's callback also
            // starts the cache sync task.
            cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All five service actions share one receiver that filters by the DEFAULT category;
            // their handling is in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, started from setSoundFromItem.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Replies from the playlist manager for load, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls with whatever service reference is held; on a first start it is
        // still null, so the idle state shows until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only managed playlists are refreshed on return: an expanded status triggers a new
        // expansion, and a saved status or a missing playlist triggers a load no older than 24
        // hours.
        if (playlistExpandable) {

            // Ads are refreshed only on this path, when a managed playlist is present.
            AdManager.refresh();

            PlaylistStatus status = Audio461194_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                long maxAgeMs = (1000 * 60 * 60 * 24); // 24 hours
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves of the same file are
        // not queued.
        if (playlistExpandable && !Audio461194_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the cache sync; its loop checks isCancelled on each item and onPostExecute skips
        // the list update once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if onServiceConnected never arrived, then
        // clears both flags so onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so the matching block in onStart registers a
        // fresh one next time.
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

        // Dropping these views stops seekUpdater from writing to the seek bar and forces fresh
        // lookups after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
        stopTitleBlink();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time showDialog displays one of these dialogs, so the content is rebuilt from
        // the fields on each showing.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below follows one rule: a non-empty value shows its heading, divider
            // and text; an empty or null value hides all three.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoDescription);
                        contentText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling now would be clamped to the old content height.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroller = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The pending item is copied into a final local so the callbacks below keep their
            // track even after the field is cleared.
            final AudioItem pendingItem = pendingInfoItem;
            if (pendingItem != null) {
                // Live streams get server metadata through MetadataFetchTask, unless this URL
                // already failed with a recorded error.
                if (pendingItem.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(pendingItem.uri)) {
                        pendingInfoItem = pendingItem;
                        MetadataFetchTask.LoadCallback loadCallback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackInfo2 loadResult) {
                                showTrackInfo(pendingItem, loadResult);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the url, so that stream is not
                                // fetched again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask downloadTask = new MetadataFetchTask(loadCallback);
                        infoTask = downloadTask;
                        downloadTask.execute(pendingItem.uri);
                    } else {
                        // A URL that already failed, or a null URL, gets the empty stream info at
                        // once, which shows the title and description with no stream section.
                        showTrackInfo(pendingItem, TrackInfo2.emptyStreamInfo());
                    }
                } else {
                    pendingInfoItem = pendingItem;

                    // File tracks read their tags; null tags give empty artist, album and year,
                    // and the stream section is always empty. The callback removes the progress
                    // dialog before showing the info dialog.
                    TrackInfoListener loadCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = pendingItem.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened relative to the playlist's folder when one is set: folder
                    // Audio461194/playlist_21 and uri a.mp3 open Audio461194/playlist_21/a.mp3.
                    if (pendingItem.isAsset()) {

                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loadCallback);
                        infoTask = assetTask;
                        try {
                            String assetPath = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + pendingItem.uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; that path is handled just below.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, TrackInfo2.emptyStreamInfo());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets are read through StreamInfoTask with their
                        // URI.
                        StreamInfoTask channelTask = new StreamInfoTask(loadCallback);
                        infoTask = channelTask;
                        channelTask.execute(pendingItem.uri);
                    }
                }
            } else {
                // Nothing is pending, for example after a restored fetch had already finished, so
                // the progress dialog is removed; the removal is posted rather than done while the
                // dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primary_swatch, int overlay)
    {
        // A swatch of -1 means no color was found, so the controls background is left as it is.
        if (primary_swatch != -1) {
            toolbarColor = primary_swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The overlay color from the swatch, or -1, decides the accent used for the controls.
        applyThemeColors(overlay);
    }

    private void applyThemeColors(int overlay)
    {
        // With -1 the accent comes from the primary color of the toolbar theme; if no toolbar
        // theme attribute resolves, accentColor keeps its previous value, initially the
        // translucent white.
        if (overlay == -1) {
            int tbstyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbstyle != 0) {
                overlay = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, tbstyle));
                accentColor = overlay;
            }
        } else {
            accentColor = overlay;
        }

        // The muted color defaults to the accent and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        mutedColor = accentColor;

        int tbstyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbstyle != 0) {
            mutedColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, tbstyle), accentColor);
        }


        // Transport icons, title and times use the accent; the shuffle and repeat indicators start
        // muted and are re-tinted by updateShuffleIndicator and updateRepeatIndicator when those
        // modes are on.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sThemeHelper.isReachable(this, "material");
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     PlaylistAdapter Listener Implementation                                         ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    @Override
    public void onItemClick(int trackNum)
    {
        // Negative positions are ignored; any other position goes to playTrackAt, which does
        // nothing when the adapter has no item there.
        if (trackNum < 0) return;

        playTrackAt(trackNum);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackNum) {
        // Nothing is added for a missing playlist or an invalid position. Each added item uses the
        // track number as its item id and the action as its group id, which onContextItemSelected
        // decodes.
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackNum)) return;
        AudioItem audioItem = playlist.getItem(trackNum);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(AUDIO_GROUP_TRACK_INFO, trackNum, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item appears only on devices with a phone radio, as reported by
        // hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(AUDIO_GROUP_RINGTONE, trackNum, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(AUDIO_GROUP_NOTIFICATION_SOUND, trackNum, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(AUDIO_GROUP_ALARM_SOUND, trackNum, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(AUDIO_GROUP_SHARE, trackNum, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; with all
     * three it gives "Song (A, B, 1999)". Without a title the URL alone is used. A non-empty result
     * goes through the listening_to string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem ti)
    {
        String desc = "";
        if (ti != null) {
            String title = ti.title;
            if (title != null && title.length() > 0) {
                String album = ti.album;
                String artist = ti.artist;
                String year = ti.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    desc = title + " (";
                    desc += hasAlbum ? album : "";
                    // A comma follows the album when an artist comes next, or when no artist but a
                    // year does; the next line adds the comma between artist and year.
                    desc += (hasAlbum && hasArtist ? ", " : (hasAlbum && hasYear) ? ", " : "");
                    desc += hasArtist ? artist : "";
                    desc += (hasArtist && hasYear ? ", " : "");
                    desc += hasYear ? year : "";
                    desc += ")";
                } else {
                    desc = title;
                }
                // The URI is appended after a space only when the item reports a shareable URI.
                if (ti.hasShareableUri()) {
                    if (desc.length() > 0) desc += " ";
                    desc += ti.uri;
                }
            } else {
                String url = ti.uri;
                if (url != null && url.length() > 0) {
                    desc = ti.uri;
                }
            }
        }
        // listening_to is a format string that takes the description as its argument.
        return desc.length() == 0 ? "" : getString(R.string.listening_to, desc);
    }

    // These are used when the user clicks "Set as ringtone/etc.", and we have to store it temporarily
    // until the user responds to the system permission dialog - either granting or denying.
    private int pendingSoundType = -1;
    /**
     * Both fields are -1 whenever no request is waiting; onActivityResult continues only when both
     * are set.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461194_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is granted at install time, so older devices
        // count as able to write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * @return true if the device has a phone radio, or if its type can't be determined.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;
        // When the telephony service is unavailable the device is assumed to have a phone.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            hasPhone = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    private String getSoundTypeLabel(int soundType)
    {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Only the three RingtoneManager types have labels; callers in this class pass
                // only those.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = android.os.Environment.getExternalStorageState();

        // Only the fully mounted state counts; read-only or shared storage is treated as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setSoundFromItem(int trackNum, int soundType)
    {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // a phone radio when a ringtone is wanted; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem selectedItem = playlist.isValidIndex(trackNum) ? playlist.getItem(trackNum) : null;
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder for locating
                        // assets and the sound type; its outcome arrives as a broadcast for
                        // SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackNum = item.getItemId();
        // Items without a track id come from elsewhere and go to the base class.
        if (trackNum == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case AUDIO_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Codes 1, 2 and 3 stand for ringtone, notification and alarm; when
                        // settings cannot be written yet, the user is first asked to allow that.
                        ensureStorageThenSetSound(1, trackNum);
                    } else {
                        requestWriteSettingsThenSetSound(1, trackNum);
                    }
                }
                break;
            case AUDIO_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(2, trackNum);
                    } else {
                        requestWriteSettingsThenSetSound(2, trackNum);
                    }
                }
                break;
            case AUDIO_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(3, trackNum);
                    } else {
                        requestWriteSettingsThenSetSound(3, trackNum);
                    }
                }
                break;
            case AUDIO_GROUP_SHARE:
                if (shareEnabled) {
                    // Share text is the track description, or the fallback title when the
                    // description is empty; a missing item or playlist gives a toast and no share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, FallbackTitle.getTitle(this, fallbackIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case AUDIO_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackNum);
                    if (selectedItem != null) {
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the fetch for it.
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackNum);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart, since
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = IdGenerator.nextId();
                        Playlist selectedPlaylist = playlist;
                        String selectedTitle = selectedItem.title;
                        // Intent the cache service fires once the download is done: it plays this
                        // track index in AudioService, names the playlist by id and manager
                        // prefix, and carries a PendingIntent that reloads the playlist file
                        // first.
                        Intent playTrackIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackNum);
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461194_PlaylistManager.getActionPrefix());
                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", selectedTitle);
                        }
                        Intent loadIntent = Audio461194_PlaylistManager.createLoadIntent(this, "Audio461194_playlist.json");
                        int loadCode = IdGenerator.nextId();
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started by a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case AUDIO_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackNum);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Plain download without autoplay, either through the bound service or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case AUDIO_GROUP_DOWNLOAD_CANCEL:
                // Cancelling needs the bound cache service; without it the item is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackNum);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case AUDIO_GROUP_PLAY:
            case AUDIO_GROUP_RESUME:
                playTrackAt(trackNum);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case AUDIO_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; auto-resume is turned off and the retry count reset first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case AUDIO_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case AUDIO_GROUP_RESET_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track the player is rewound to 0 and the stored progress
                    // cleared; on any other track only the stored progress is cleared, which needs
                    // the cache service. The list is redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackNum), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackNum), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView audioList = recyclerView;
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case AUDIO_GROUP_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackNum);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", selectedItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event; unknown groups return from the default case
        // above.
        return true;
    }

    private boolean isDifferentFromLastHtml(String channelUrl)
    {
        // A null URL counts as not different, so a stream without a URL shows empty info without a
        // fetch.
        return channelUrl != null && !channelUrl.equals(lastBadHtml);
    }

    /**
     * Group ids name the action of a context item; the item id carries the track number.
     */
    private static final int AUDIO_GROUP_RINGTONE = 1;
    private static final int AUDIO_GROUP_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_GROUP_ALARM_SOUND = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int AUDIO_GROUP_PLAY = 14;
    private static final int AUDIO_GROUP_RESUME = 15;
    private static final int AUDIO_GROUP_PAUSE = 16;
    private static final int AUDIO_GROUP_STOP = 17;
    private static final int AUDIO_GROUP_RESET_PLAYBACK = 18;
    private static final int AUDIO_GROUP_DELETE_CACHED_TRACK = 19;


    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Start Custom Dialog                                                             ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog; cancelling it cancels the fetch and removes the
                // dialog, so the next showDialog builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag keeps the dialog from reappearing after the
                                // next recreation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Options Menu Creation                                                           ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is wanted it is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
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

        // The refresh item stays only for managed playlists; a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Options Selection Callback                                                      ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            case R.id.share: {
                String description = "";
                // When the service has a prepared track, its now-playing text is shared unless it
                // is the no_track placeholder, followed by a shareable URI; otherwise the
                // playlist's current item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        if (description.length() > 0) description += " ";
                        description += nowPlayingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nextItem = playlist.getCurrentItem();
                        description = describeTrack(nextItem);
                    }
                }
                // An empty description falls back to the fallback title so the shared text is
                // never blank.
                if (description.length() == 0) description = getString(R.string.listening_to, FallbackTitle.getTitle(this, fallbackIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                success = true;
                break;
            }
            // The shuffle cases leave success false, so the item is also passed on to the base
            // class after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist is shown
                // through refreshList, which restores the saved position.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            default:
                break;
        }
        if (!success) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The radio item matching the current shuffle mode is checked each time the menu opens;
        // any mode other than SEQUENTIAL checks the on item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem;
                Playlist.ShuffleMode selectedMode = getShuffleMode();
                if (selectedMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatModeItem;
                Playlist.RepeatMode selectedMode = getRepeatMode();
                // Unknown repeat modes are shown as off.
                switch (selectedMode) {
                    case OFF:
                    default:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     UI interaction and callbacks for UI                                             ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    /**
     * Our onClick method handles all the button clicking for this page.
     *
     * @param v
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index; the index is 0
            // only when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNumber = 0;

                    if (playlist != null) {
                        trackNumber = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the selected track in this playlist moves and the list is
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView audioList = recyclerView;
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView audioList = recyclerView;
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle and shows a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles off, one track, all tracks, then off again, with a
                // toast for each step.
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
                    default:
                        break;
                }
            }
        }
    }


    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     State Management                                                                ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    private void expandPlaylist()
    {
        // Builds an empty playlist that carries the folder, modes and owner, hands it to the
        // manager through its static current playlist, and asks the manager to fill it from the
        // resource arrays and save it; the result comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461194_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461194/playlist_21";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio461194_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461194_track_files);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461194_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461194_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461194_track_types);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461194_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner, or queues it until the menu exists; PLAYLIST_EXPANDED or an expansion
        // error stops it.
        startRefreshing();
    }

    private void loadPlaylist(long maxAgeMs)
    {
        // Asks the manager to read the saved playlist file if it is not older than maxAgeMs; the
        // answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.action.LOAD", null, this, Audio461194_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461194_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only gets the new playlist afterwards, so
        // list state lives on between loads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461194));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An auto-play track starts only when the service is stopped, or paused on another
            // playlist, because && binds tighter than ||; it is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending expansion nothing more is done, and pendingExpand stays as it
                // is.
                if (!pendingExpand) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            pendingExpand = false;
        }
    }

    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar range is the track duration as reported by the service, and
                    // positions below use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now-playing text only when no title
                    // view is cached, no text is set, or the placeholder is shown.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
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
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress updates while the track is playing.
                        seekBar.postDelayed(seekUpdater, 1_000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while the service is playing this
                        // playlist; the time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView audioList = recyclerView;
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the progress from the service and posts itself again after 1000 ms while playing,
     * so the chain ends once playback stops or the seek bar or service reference is gone.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1_000);
            }
        }
    };

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Each tick flips the current-time label between visible and invisible; stopTitleBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void updatePlayPauseVisibility(boolean playing)
    {
        // The pause button shows only when the service is playing this activity's playlist; in
        // every other case the play button shows.
        boolean advancing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (advancing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (advancing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            // Compares the service's playlist with this one through isSamePlaylist.
            playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThis;
    }


    private void stopTitleBlink()
    {
        // The timer is stopped only when the time label has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Finds the seek bar again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Service Connections                                                             ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's ServiceBinder, and the service object comes from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this playlist starts the blinking time label right away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service holds a non-empty copy of the same playlist, the activity adopts the
            // service's object so both share one index and state; otherwise the service is given
            // this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        RecyclerView audioList = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play track wins over a pending expansion, and both are consumed
                // here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }
            // The indicators are painted only now because accent and muted colors are settled by
            // this point.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told to mergeAndDelete the shared audio_cache.dat file before
            // it switches to this activity's own cache file; then a sync task reconciles cache
            // entries with the playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheFile("Audio461194_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio461194.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only flags and the helper reference are cleared; cacheService itself keeps its last
            // value.
            adHelper = null;
        }
    };

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // Shuffle on keeps whatever drawable is set and tints it with the accent; sequential
            // and unknown modes set the plain drawable with the muted tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int color;

            // One-track repeat uses the repeat_one drawable; off and all-tracks use the plain
            // drawable, and the active modes get the accent tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mutedColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the request, then checks the storage permission; when it is missing it either
     * explains first or asks at once, using codes 1 to 3 so onRequestPermissionsResult can finish
     * the job.
     */
    private void ensureStorageThenSetSound(int requestCode, int trackNum)
    {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackNum;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the user denied the permission before; OK asks again, and cancel or
                // dismissal drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461194.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult checks
     * canWriteSettings again and then continues with the storage step.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int trackNum)
    {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackNum;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; back or
        // tapping outside calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void savePlaylist()
    {
        // The playlist is handed to the manager through its static current playlist before the
        // SAVE intent starts, since the intent itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.action.SAVE", null, this, Audio461194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461194_playlist.json");
        Audio461194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // Uses the first completely visible row, or 0 when none is fully visible; the playback
            // state name and current index are stored next to it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        int listIndex = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Without a saved value the list scrolls to the top.
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Media Control                                                                   ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    private void playTrackAt(int position)
    {
        if (playlist != null) {
            // The current index is set before anything else so the playlist reflects the choice
            // even if no service is bound.
            playlist.setCurrentIndex(position);
        }
        RecyclerView audioList = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
        // The item comes from the adapter, so nothing is played before refreshList has attached
        // one.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi replace the title with the
            // new track's text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls later.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Brings the playlist held by the service in line with a freshly loaded or expanded one,
     * keeping the track the service is on selected in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the object and playlist comparisons below.
                Playlist.prepareComparison();
                // When the service already holds this activity's current playlist object, only the
                // playback state is copied; otherwise the new playlist must be the same playlist
                // or nothing changes.
                if (!servicePlaylist.isSameObject((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the playing item;
                    // otherwise the playing item is found in the new list by equality, then by
                    // URI. Example: index 3 no longer matches and the item sits at 5 in the new
                    // list, so 5 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so rows show the right
                // play or pause marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached on every path except the early return above; the retry count starts over
            // with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // The text is stored first, so it is saved and restored even when the layout has no title
        // view.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle reorders this playlist at once; switching back to sequential only changes
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle a second time when the service holds the same playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Persisted under PLAYLIST_MODE so later playlists built by this activity start with the
        // same mode.
        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu actions pass a null message and stay silent; indicator taps pass text for a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat mode goes to the service and the local playlist, then to the indicator and
        // preferences under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode savedRepeatMode = null;

        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            // The default is OFF; a stored name that is not a RepeatMode constant makes valueOf
            // throw IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return savedRepeatMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference wins; the playlist, the service and OFF are used only when
        // getPreferences5 returns null.
        Playlist.RepeatMode loadedRepeatMode = loadSavedRepeatMode();
        Playlist.RepeatMode lastRepeatMode = loadedRepeatMode;
        if (lastRepeatMode == null) {
            if (playlist != null) {
                lastRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                lastRepeatMode = audioService.getRepeatMode();
            } else {
                lastRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return lastRepeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPreferences5();

        if (prefs != null) {
            // Defaults to SEQUENTIAL; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }

        return null;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: preference first, then playlist, service, and SEQUENTIAL.
        Playlist.ShuffleMode loadedShuffleMode = loadSavedShuffleMode();
        Playlist.ShuffleMode lastShuffleMode = loadedShuffleMode;
        if (lastShuffleMode == null) {
            if (playlist != null) {
                lastShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                lastShuffleMode = audioService.getShuffleMode();
            } else {
                lastShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return lastShuffleMode;
    }

    private SharedPreferences getPreferences5()
    {
        // Named preference file for the two modes, apart from getPreferences, whose file is tied
        // to this activity class and holds the list position.
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused so a new message replaces the shown text instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     AudioServiceReceiver                                                            ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {

                String stateValue = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                // STATE must carry an exact PlaybackState name, or valueOf throws.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and a zeroed seek bar, and
                    // stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and buttons and blanks the title unless it
                    // already shows the placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing refreshes all controls, which also starts the seek updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so each row shows its track's
                // state.
                RecyclerView audioList = recyclerView;
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped a real title is
                // blanked unless the placeholder is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String statusMessage = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitleText(statusMessage);
                }
            }
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     SetRingtoneReceiver                                                             ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        /**
         * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     PlaylistManagerReceiver                                                         ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is judged before the playlist is replaced: true when the service is
                // bound and has no playlist or the same one as before.
                boolean matches = true;
                if (audioService == null) {
                    matches = false;
                } else {
                    Playlist loadedList = audioService.getPlaylist();
                    if (loadedList != null && !loadedList.isSamePlaylist(playlist)) {
                        matches = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is taken from the manager's static slot and given the
                // persisted modes before it is synced with the service and shown.
                Playlist pl = Audio461194_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving, since the expand intent asked the
                // manager to save; the spinner stops even when no playlist came back.
                boolean matches = true;
                if (audioService == null) {
                    matches = false;
                } else {
                    Playlist loadedList = audioService.getPlaylist();
                    if (loadedList != null && !loadedList.isSamePlaylist(playlist)) {
                        matches = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio461194_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshing();
            } else if ("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev717264.app887920.Audio461194.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here: it stops the spinner. A STATUS
                // value that is not a PlaylistStatus name makes valueOf throw.
                String playlistState = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (playlistState != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistState);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     AudioCacheServiceReceiver                                                       ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Indeterminate Spinner Start and Stop                                            ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    private void startRefreshing()
    {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the spinner; the request is then no
            // longer pending.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // The menu isn't there yet; start once it has been created.
            refreshPending = true;
        }
    }

    private void stopRefreshing()
    {
        // Collapses the spinner if the item exists and always clears any queued start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Started by cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Coming back from the settings screen, the sound is set only if writing is now
                // allowed and a request is still waiting; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        ensureStorageThenSetSound(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private void showTrackInfo(final AudioItem selectedItem, final TrackInfo2 loadResult)
    {
        // Clears the fetch state at once; the dialog work is posted because callers may run this
        // from a task callback.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // Null or the empty stream info shows only the track title; real metadata
                    // appends the song title after two line breaks.
                    if (loadResult == null || loadResult == TrackInfo2.emptyStreamInfo()) {
                        trackInfoTitle = selectedItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = loadResult.getSongTitle().length() > 0 ? selectedItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle() : selectedItem.title;
                        // Five lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    // Stream results carry no tags, so artist, album and year are cleared and
                    // their sections hide.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(selectedItem.uri);
                }
            });
        }
    }

    /*
     *******************************************************************************************
     ***                                                                                     ***
     ***     Cache State Synchronisation                                                     ***
     ***                                                                                     ***
     *******************************************************************************************
     */

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services through it
         * on the background thread.
         */
        Audio461194 activity;

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            boolean cacheUpdated = false;
            // The playlist reference is read once so a playlist swapped in during the run does not
            // change the loop.
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {

                // clearMissingPinned gates every file check below. When
                // NetworkState.isAvailable() is false, exists is always false, so every pinned
                // entry is unpinned and every DOWNLOADED entry is reset to NONE, whether or not
                // its file is on disk.
                boolean clearMissingPinned = NetworkState.isAvailable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();

                // With the player bound, the loop also brings the cache states of playing tracks
                // up to date; without it only downloaded files are checked.
                if (activity.audioService != null) {
                    boolean matches = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty().
                    AudioItem playingItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = currentPlaylist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) return cacheUpdated;

                        AudioItem pi = currentPlaylist.getItem(i);
                        if (pi != null) {
                            String trackUrl = pi.uri;
                            boolean isPlayingThis = pi.isSameAs(playingItem);
                            if (activity.cacheService.contains(trackUrl)) {

                                CacheItem ci = activity.cacheService.getItem(trackUrl);
                                // A downloaded flag is cleared when the file check fails.
                                if (ci.downloaded) {
                                    boolean exists = clearMissingPinned && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), ci.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        cacheUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = clearMissingPinned && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), ci.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState cs = ci.state;
                                // Queued downloads are restarted when downloading is allowed and
                                // the item is a downloadable non-stream track.
                                if (downloadQueued && cs == CacheItem.CacheState.QUEUED) {
                                    if (pi.isDownloadable() && !pi.trackType.isLiveStream()) {
                                        activity.cacheService.download(pi.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && !(matches && isPlayingThis)) {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING from the service, or
                            // PAUSED; other player states leave it unchanged.
                            if (matches && isPlayingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a bound player only the downloaded-file checks above are repeated.
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) return cacheUpdated;

                        AudioItem pi = currentPlaylist.getItem(i);
                        if (pi != null) {
                            String trackUrl = pi.uri;
                            if (activity.cacheService.contains(trackUrl)) {
                                CacheItem ci = activity.cacheService.getItem(trackUrl);

                                if (ci.downloaded) {
                                    boolean exists = clearMissingPinned && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), ci.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        cacheUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = clearMissingPinned && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), ci.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cas = activity.cacheService;
            }
            return cacheUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean cacheUpdated) {
            // The list is redrawn only when the run finished uncancelled and changed at least one
            // cache entry.
            if (!isCancelled()) {
                if (cacheUpdated && activity.recyclerView != null) {
                    RecyclerView audioList = activity.recyclerView;
                    RecyclerView.Adapter adapter = audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
