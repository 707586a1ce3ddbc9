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
 * Implements its own button click callback and the adapter's item-click and context-menu
 * callbacks, so refreshPlaylistView can hand this activity itself to PlaylistAdapter for row
 * events.
 */
public class Audio461171 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Context menu group ids. onCreateItemContextMenu adds groups 1 to 4 under these names plus
     * group 6 for track info, while onContextItemSelected matches literal values, including 11 to
     * 19 for cache and playback actions. In every case the item id carries the playlist index of
     * the row.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static boolean firstRun = true;

    // activityHelper is used for detecting Up-Navigation (see isParentReachable())
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    // Keys for instance state bundle.
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate through the same
     * constant, so changing a string keeps both sides in step.
     */
    private static final String SAVED_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_GETTING_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Vertical offset of the track info dialog's ScrollView; onCreate reads it with a default of 0
     * because onSaveInstanceState writes it only while the dialog shows.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_INFO is the progress dialog whose preparation starts the metadata fetch;
     * DIALOG_TRACK_INFO shows the result once the fetch callback or showTrackInfo posts it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    // Action for expanding a playlist
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.EXPAND";

    // Background color of the music controls, taken from the toolbar swatch
    private int controlsBackgroundColor;

    // Holds the accent color used for the play controls
    private int accentColor = 0xDFFFFFFF;

    // Holds the color used for indicators that are switched off
    private int toolbarColor = 0xDFFFFFFF;

    // Holds a reference to the track info loader
    private TrackInfoLoader cacheItemRef;

    // Receives broadcast intents from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Receives broadcast intents from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receives broadcast intents from Audio461171_PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // LocalBroadcastManager used to register the receivers
    private LocalBroadcastManager localBroadcastManager;

    // Was showing track info in a dialog when rotated
    boolean showingTrackInfo;

    /**
     * Values shown in DIALOG_TRACK_INFO, filled by the info task callbacks or by showTrackInfo and
     * saved across recreation. Each optional row is shown only when its value is non-empty, while
     * an empty title is replaced by a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * URI whose stream status fetch last failed with code -3 or -1; hasStatusChanged compares
     * against it so that URI goes straight to basic info. volatile makes a write from another
     * thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Inflated body of the track info dialog, replaced each time onCreateDialog builds
     * DIALOG_TRACK_INFO and used by onPrepareDialog and onSaveInstanceState to find its text views
     * and scroll view.
     */
    private View trackInfoView;

    // Holds the item whose info is being fetched and the fetching task
    AudioItem pendingItem;
    /**
     * infoTask is the running metadata task, cancelled in onDestroy and when the progress dialog
     * is cancelled. pendingItem is saved in the bundle and restored in onCreate, so
     * onPrepareDialog can still find it after recreation.
     */
    TrackInfoTask infoTask;

    // Resource used for the fallback title when sharing
    int fallbackTitleId = -1;

    // True if the playlist is expandable
    private boolean playlistExpandable;

    /**
     * refreshing records a requested refresh animation while the refresh menu item does not exist
     * yet, so onCreateOptionsMenu can start it later; needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean refreshing;
    private boolean needRefreshAction;

    // Set to true if autoplay when playlist is ready
    // Ignored if autoplay track number is specified
    private boolean autoPlayPending;

    /**
     * Created in onCreate; layoutManager is also read by saveListPosition and restoreListPosition,
     * and recyclerView is read by every path that redraws rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Set to true when retaining state between configuration changes
    private boolean retainingInstance;

    /**
     * Request code for write settings permission
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Pending permission request code for write external storage
     */
    private int pendingPermissionRequest = -1;

    /**
     * Track index to be set when permission request completes
     */
    private int pendingPermissionType = -1;

    // The playlist shown by this activity
    private Playlist playlist;

    // Controls shown on this layout
    private SeekBar seekBar;
    /**
     * Views are cached on first use by the text setters and updatePlayControls, and a missing view
     * makes those calls no-ops. onStop nulls trackTitleView and seekBar so they are fetched again
     * on the next start.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Player type
    private PlayerType playbackMode = PlayerType.STREAM;

    // Toast reused for mode messages
    private Toast toast = null;

    // Refresh menu item, when present
    private MenuItem refreshMenuItem;

    // Audio Service Interface
    private AudioService audioService;

    // Indicates if the AudioService is bound and safe to call
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so onStart does not bind twice while the first bind is pending and onStop
     * still unbinds it.
     */
    private boolean bindRequested = false;

    // Audio cache service interface and bound state
    private boolean cacheBound;
    /**
     * Set from the binder in onServiceConnected. cacheBound, unlike serviceBound, is set in
     * onStart right after bindService, so it means a bind was requested rather than completed.
     */
    private AudioCacheService audioCacheService;

    /**
     * Background pass that reconciles cache entries with files on disk and playback state; a new
     * one starts each time the cache service connects and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // True if setting ringtones is allowed
    private boolean ringtoneAllowed = true;

    // True if setting notification sounds is allowed
    private boolean notificationAllowed = true;

    // True if setting alarms is allowed
    private boolean alarmAllowed = true;

    // True if sharing is allowed
    private boolean shareAllowed = true;

    // True if the share menu item should be shown in the action bar
    private boolean shareInOptionsMenu = true;

    // Toggles the visibility of the current time while blinking
    private boolean progressToggle = false;

    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * update fields and dialogs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none. onServiceConnected
     * or refreshPlaylistView consumes it, whichever first finds both a playlist and the service,
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text given to setTrackTitleText; saved in the bundle and compared with the no_track
     * string to decide whether the service's now-playing text may overwrite it.
     */
    private String statusText;

    // Audio Service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind succeeds. audioService and serviceBound are set
        // first because updateSeekBar and the playlist sync below both read them.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The reference from get() is checked for null before the playlist sync and the paused
            // check below; updateSeekBar handles a null service itself.
            audioService = (AudioService) binder.serviceReference.get();

            // Indicate that we're bound to the service
            serviceBound = true;

            // Make sure the seek bar is updated for our new service
            updateSeekBar();

            // A paused service that plays this playlist makes the current time blink, the same as
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // If there is a playlist, pass it to the audio service, unless it's already running
            // the same playlist
            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds a non-empty playlist that matches ours, so the
                // activity adopts the service's instance and its position; it holds a non-empty
                // different playlist, which is left alone; or it holds none or an empty one, so
                // ours is handed over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The activity's playlist is the same as the service's, so sync them up
                        playlist = servicePlaylist;
                        // Adopting the service's instance still resets its retry counter and turns
                        // auto-resume off, as handing over a playlist does below.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the service's instance so the rows show the
                        // state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // retryCount is reset to 0 alongside every setPlaylist call in this class.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Play the requested track now
                if (autoPlayTrack >= 0)
                {
                    // An explicit track from the launch intent wins over autoPlayPending; both are
                    // cleared so a later reconnect does not play again. playTrack sets the index
                    // on the playlist even if the adapter has no item there.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Recolours the shuffle and repeat indicators for the current modes; runs even when no
            // playlist exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears serviceBound but not audioService or bindRequested; because bindRequested
            // stays true, onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio connection; the service is taken from the binder's
            // reference before any call below.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // Indicate that we're bound to the service
            cacheBound = true;

            // Init or migrate the cache files
            audioCacheService.mergeAndDelete("audio_cache.dat");
            // The merge call with the shared file name runs before setCacheFile switches to this
            // activity's own file; keep that order when changing either name.
            audioCacheService.setCacheFile("Audio461171_cache.dat");
            // A fresh task per connection; its activity field must be set before execute because
            // doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio461171.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The loader reference is dropped along with the connection.
            cacheItemRef = null;
        }
    };

    // Blinks the current time text while paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // timeCurrentView is null until setCurrentTimeText first looks it up, so early ticks
            // do nothing. Each tick flips progressToggle: starting from false the first tick hides
            // the text, the second shows it, and so on.
            if (timeCurrentView != null)
            {
                if (progressToggle)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    // Periodic event to update the progress bar on the audio UI
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Ends the update chain when the service or seek bar is gone, for example after onStop
            // nulls seekBar; nothing posts it again until updateSeekBar runs.
            if (audioService == null || Audio461171.this.seekBar == null)
            {
                return;
            }

            // Get the time from the audio service and set the progress bar
            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 is passed to the seek bar as is and displayed as 0:00 instead of
            // being formatted.
            if (seekPosition != -1)
            {
                Audio461171.this.seekBar.setProgress(seekPosition);
                Audio461171.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
            else
            {
                Audio461171.this.seekBar.setProgress(seekPosition);
                Audio461171.this.setCurrentTimeText("0:00");
            }

            // Posts itself again 1000 ms later only while the service reports playing, so pause or
            // stop ends the chain and the next Playing broadcast restarts it through
            // updateSeekBar.
            if (audioService.isPlaying())
            {
                Audio461171.this.seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    protected void setContentView()
    {
        // Called by the base activity to set the layout; audio_main must contain the
        // music_controls stub and the recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps run in this order: base setup, view lookups, bundle restore, choice of playlist
        // source, then theme colours. The bundle values must be restored before the expandable
        // check, which reads showingTrackInfo.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461171_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // setInflatedId(NO_ID) leaves the inflated view with whatever id the music_controls
            // layout root has instead of assigning a new one.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get pause and play buttons and add click listeners
        if (playButton == null)
        {
            // Buttons are looked up only when not cached yet; all six controls route to onClick,
            // which switches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null)
        {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null)
        {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
        {
            btnRepeat.setOnClickListener(this);
        }

        // Set up the list view for the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of the parent.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1)
        {
            // The fallback title id is resolved once; sharing uses it when a track yields no text.
            fallbackTitleId = FallbackTitle.getTitleId(this);
        }

        // Becomes true when the saved state had the info dialog open or a fetch pending; it
        // decides below which age limit loadPlaylist passes.
        boolean statePendingItem;

        // Restore state, if any
        if (savedInstanceState != null)
        {
            // Starts as the showing flag and is forced true below if a fetch item was saved.
            statePendingItem = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = statePendingItem;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_INFO);
            if (pendingItem != null)
            {
                statePendingItem = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // Get status text we saved
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
            {
                // The restored text goes to the title view at once; updateSeekBar later keeps it
                // unless it is null or the no_track string.
                setTrackTitleText(statusText);
            }

            // Restore activity state
            refreshing = savedInstanceState.getBoolean(SAVED_PROGRESS);

            // Get action settings
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            // Both flags are restored because, while the manager is still loading, the else branch
            // below recomputes them only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean(SAVED_EXPANDABLE);
        }
        else
        {
            statePendingItem = false;
        }

        // Check the intent for a track to play
        Intent i = getIntent();
        // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not start
        // the track again; -1 means none.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on each creation, so from this path only autoPlayTrack can
        // trigger playback.
        autoPlayPending = false;

        // If the manager service is already loading, it will broadcast the result, so no second
        // load or build starts here.
        if (!Audio461171_PlaylistManager.isLoading(this))
        {
            // Check if we have an expandable playlist
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461171_track_types,
                    R.array.Audio461171_track_files);

            // If there is an expandable playlist, load it. This is an asynchronous
            // action, so the refresh action is shown in the options menu.
            if (this.playlistExpandable)
            {
                // Keeps the refresh item in the options menu for expandable playlists.
                this.needRefreshAction = true;

                // Accept a day-old saved playlist unless track info is shown or being fetched
                loadPlaylist(!showingTrackInfo && !statePendingItem ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from four resource arrays with
                // the stored shuffle and repeat modes and this class as owner, then shown through
                // refreshPlaylistView.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461171/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio461171_track_files,
                        R.array.Audio461171_track_titles,
                        R.array.Audio461171_track_descriptions,
                        R.array.Audio461171_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Build the playlist
                playlist = resourceExpander.build();

                // Create and populate the list adapter
                refreshPlaylistView();
            }
        }
        else
        {
            // Mirror the "can expand via refresh" action if this is first run
            if (savedInstanceState == null)
            {
                // The chained assignment sets both flags from the same resource check.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461171_track_types,
                        R.array.Audio461171_track_files);
            }

            // If the Playlist Manager is expanding the playlist, start the progress animation.
            if (Audio461171_PlaylistManager.isExpanding(this))
            {
                // Shows progress if the manager is mid-expansion; with the menu not created yet
                // this only sets refreshing, which onCreateOptionsMenu then acts on.
                startRefreshAnimation();
            }
        }

        // Set to manipulate audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ad if enabled
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // rotation stays -1 when no display is returned.
            rotation = display.getRotation();
        }

        // Set up default theme colors
        applyThemeColors(-1);
    }

    /**
     * Called when ads are ready but have not been loaded due to a
     * user preference to not load ads until a third screen (not this one)
     * is loaded.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Runs the base handling first, then the same content ad load as onCreate, into the same
        // layout.
        super.onDelayedAdLoad();

        // Set up content ad if enabled
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color)
    {
        // A background of -1 leaves the controls background as it is; otherwise the colour is
        // stored and painted on the music_controls layout if found. The accent colour is applied
        // either way, with -1 meaning take it from the theme.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Sets the accentColor member variable from the given color or, if it
     * is -1, from the text color of the toolbar theme. Also sets the
     * toolbarColor member variable used for indicators that are switched off,
     * then colors the play controls.
     *
     * @param color Accent color, or -1 to take it from the toolbar theme
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int color)
    {
        // Example: with color -1 and a toolbar theme that resolves, the theme's primary colour
        // becomes the accent; if the theme id resolves to 0, accentColor keeps its previous value,
        // initially the field's initializer.
        if (color == -1)
        {
            // Default to toolbar text color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // toolbarColor starts as the accent and is replaced by the theme's secondary colour
        // derived from accentColor when a toolbar theme exists; it is the colour of indicators
        // that are off.
        toolbarColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }

        // Set accent color on play button
        {
            // Each control gets a SRC_IN colour filter, which keeps the icon's alpha shape and
            // replaces its colours with the given one; views missing from the layout are skipped.
            ImageView button = (ImageView) findViewById(R.id.play);
            if (button != null)
            {
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Set accent color on pause button
        {
            ImageView button = (ImageView) findViewById(R.id.pause);
            if (button != null)
            {
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Color status text
        {
            TextView view = (TextView) findViewById(R.id.track_title);
            if (view != null)
            {
                view.setTextColor(accentColor);
            }
        }

        // Color current time to match play/pause buttons
        {
            TextView view = (TextView) findViewById(R.id.time_current);
            if (view != null)
            {
                view.setTextColor(accentColor);
            }
        }

        // Set accent color on previous button
        {
            ImageView button = (ImageView) findViewById(R.id.prev);
            if (button != null)
            {
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Set accent color on next button
        {
            ImageView button = (ImageView) findViewById(R.id.next);
            if (button != null)
            {
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Indicators start in the "off" color
        {
            // Both indicators get the off colour here; updateModeIndicators later recolours
            // whichever mode is on.
            ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
            if (button != null)
            {
                button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
            if (button != null)
            {
                button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Color total time to match play/pause buttons
        {
            TextView view = (TextView) findViewById(R.id.time_total);
            if (view != null)
            {
                view.setTextColor(accentColor);
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Without a menu item, refreshing is set so onCreateOptionsMenu starts the animation
        // later; with one, the action view expands at once and refreshing becomes false.
        this.refreshing = (refreshMenuItem == null);
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view if present and clears the deferred flag, so a later menu
        // creation does not restart the animation.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Updates the SeekBar and related time text with audio play
     * progress, if audio service is running and playing audio
     * using this playlist.
     */
    private void updateSeekBar()
    {
        // Get the SeekBar and related time text
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop nulls it; without one in
        // the layout nothing is updated.
        if (seekBar == null)
        {
            return;
        }

        // Ensure we have the audio service and it plays this playlist
        if (audioService == null || !isPlayingPlaylist())
        {
            // With no service, or with another playlist playing, the controls reset to idle: play
            // button shown, both times 0:00, the no_track title, steady time text, and redrawn
            // rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayControls(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            showTimeText();

            // Update adapter on row views
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration, position and the progress chain are read only once the service reports
        // prepared; before that the bar is enabled at 0.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

            // The title takes the service's now-playing text only when no custom status is in
            // place: no cached title view, a null status, or the no_track string. Example: an
            // error message set by an ERROR broadcast survives later calls.
            if (this.trackTitleView == null || (statusText == null)
                    || this.statusText.equals(getString(R.string.no_track)))
            {
                this.setTrackTitleText(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getCurrentPosition();
            String formatted;
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                formatted = TimeFormatter.formatTime(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
                formatted = "0:00";
            }
            setCurrentTimeText(formatted);

            int duration = audioService.getDuration();
            // A duration of -1 is displayed as 0:00.
            setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

            if (audioService.isPlaying())
            {
                // Starts the once-a-second progress chain, which runs only while playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // Add listener to detect if user has moved play position
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                // A new listener replaces the previous one on each call. fromTouch is false for
                // the setProgress calls made by the runnable and receivers, so only user drags
                // seek.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // Don't do anything if the change was programmatic
                    if (!fromTouch || audioService == null)
                    {
                        return;
                    }

                    // Sync the audio service to "progress"
                    if (isPlayingPlaylist())
                    {
                        // Seeking reaches the service only when it plays this playlist; the time
                        // text follows the drag either way.
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

        // Play and pause visibility come from the service state after the prepared branch.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Resets the SeekBar and the current time text.
     */
    private void resetSeekBar()
    {
        // Unlike updateSeekBar, leaves the maximum and the total time text alone; used for the
        // Stopped broadcast.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the playback controls, called when playback state
     * changes.
     *
     * @param playing True if playing
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showingPauseButton = false;
        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise the play button shows. Example: the Preparing broadcast passes true, so pause
        // appears before audio starts.
        if (playing && isPlayingPlaylist())
        {
            showingPauseButton = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // When both buttons exist, exactly one is visible after this call and the other is
            // GONE.
            if (showingPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showingPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is cached after the first successful lookup; with no such view the call does
        // nothing.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is recorded even when the view is missing, so the saved state and the
        // no_track comparisons still see the latest text.
        this.statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts blinking the current time text.
     */
    private void startTimeBlink()
    {
        if (blinkRunnable != null)
        {
            blinkRunnable.start();
        }
    }

    /**
     * Stops blinking the current time text and leaves it visible.
     */
    private void showTimeText()
    {
        // Stops the blink and forces the text visible, so a blink caught on its hidden phase does
        // not leave it invisible; nothing happens before timeCurrentView is cached.
        if (blinkRunnable != null && timeCurrentView != null)
        {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        // Modes come through getShuffleMode and getRepeatMode, so stored preferences take
        // precedence over the playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Called when an item in the current playlist is clicked
    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored before playTrack
        // runs.
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        // Analytics name and title of this event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int positionHint)
    {
        // Entries are added only for a valid index. Each uses the row position as item id, so
        // onContextItemSelected can find the track, and the group id as the action.
        if (playlist != null && playlist.isValidIndex(positionHint))
        {
            AudioItem item = playlist.getItem(positionHint);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; when the slot holds no item, a generic header is used and
                // track info is left out.
                menu.add(6, positionHint, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, the same check setAsSound
            // repeats.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE, positionHint, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, positionHint, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND, positionHint, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_SHARE, positionHint, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Always return the "audio" analytics event name.
     */
    private static String getAnalyticsEventName()
    {
        // Lower-cases the literal and appends the suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio461171_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and a fixed style key to the static ThemeHelper shared by all
        // instances.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Empty override, so nothing from the superclass runs on a leave hint.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        // See which button we have pressed
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            // Play hands this activity's playlist to the service and starts it with the current
            // index, or 0 without a playlist. It needs the service reference, so a click before
            // onServiceConnected does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // Play the current track
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause goes through startService with the service's pause action rather than a
                // direct method call.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the activity's playlist position moves and the rows redraw, with a toast when
            // there is no playlist.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Just step back one track when button pressed
                playlist.moveToPrevious();

                // Update adapter on row views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Just skip to next track when button pressed
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                // Update adapter on row views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes, each with its own confirmation toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, saving each new mode. Example: from
            // ONE_TRACK a press selects ALL_TRACKS and shows the repeating_all_songs toast.
            switch (mode)
            {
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

    @Override
    public void onStart()
    {
        // playbackMode is refreshed from preferences on each start.
        super.onStart();

        // Set the mode based on shared preference
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if not already bound
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService so a second onStart, or playTrack, does not
            // bind again while this connection is pending.
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the intent's action and
            // extra reach the service's onBind.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set right after the request, so onStop unbinds even if onServiceConnected never ran.
            cacheBound = true;
        }

        // Register receiver for listening to broadcasts from AudioService
        if (audioServiceReceiver == null)
        {
            // Five AudioService actions share one receiver. The filter lists CATEGORY_DEFAULT, so
            // a broadcast matches when it carries no category or only that one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register receiver for listening to broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            // Ringtone results and errors from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register receiver for listening to broadcasts from Audio461171_PlaylistManager
        if (playlistManagerReceiver == null)
        {
            // Loaded, not-loaded, saved, expanded and error results from the manager all reach
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Set time text based on play state
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio461171_PlaylistManager.isSaving(this))
        {
            // savePlaylist publishes the playlist through setCurrentPlaylist before starting the
            // save service.
            savePlaylist();
        }

        // Cancel any pending sync tasks
        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the task's thread; doInBackground checks isCancelled between
            // items, and AsyncTask then calls onCancelled instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Blinking restarts from onServiceConnected after the next bind
        showTimeText();

        // Unbind from the audio service
        if (serviceBound || bindRequested)
        {
            // Unbinds even when only a bind was requested, so a pending connection is released;
            // both flags are cleared so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled, which lets onStart register a fresh one
            // next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear TextView and SeekBar references
        trackTitleView = null;
        // A null seekBar also ends the progress runnable at its next tick.
        seekBar = null;

        // Collapses the refresh view and clears refreshing, so the next start does not show a
        // stale animation.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled and pendingItem cleared before the base teardown;
        // audioService is dropped because onStop has unbound it.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Remove reference to AudioService
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react to a restart, using the status the manager last wrote.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio461171_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion and skips loading; SAVED, or having no playlist at
            // all, reloads with the one-day limit, since 86400000 ms is 24 × 60 × 60 × 1000.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED || playlist == null)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInOptionsMenu true the share item is forced into the action bar with the share
        // icon; otherwise it is removed.
        if (shareInOptionsMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference lets the refresh
        // animation methods expand and collapse it, and a refresh requested before the menu
        // existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set correct checkbox in the shuffle menu submenu when opening options menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null)
            {
                // Example: with SEQUENTIAL stored, shuffle_mode_off is checked; any other mode
                // checks shuffle_mode_on.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set correct checkbox in the repeat menu submenu when opening options menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any other mode not listed below check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Raw AsyncTask whose background pass walks the playlist, settles each cache entry's
     * downloaded flag and state against the files on disk and the service's playback, and returns
     * whether anything changed as a Boolean.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it off the main thread.
         */
        Audio461171 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // The playlist reference is read once, so a swap during the pass does not affect it;
            // the services are read through the activity on each use.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Network flags are sampled once per pass; cacheAvailable must be true for a
                // downloaded file to count as present.
                boolean cacheAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Find the current item of the service
                    boolean tracksThePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the service's current item is not relevant, so
                    // AudioItem.empty() is compared instead.
                    AudioItem currentItem = tracksThePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Run through the entire playlist, updating state
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Downloaded entries whose file is missing, or that fail because
                            // cacheAvailable is false, are unmarked. Entries in state DOWNLOADED
                            // without the flag are settled: marked downloaded when the file is
                            // present, otherwise reset to NONE.
                            if (cacheItem.downloaded)
                            {
                                // Saved file is gone, unmark it
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries are downloaded when downloads are allowed and the
                            // item is downloadable and not a live stream; PLAYING or STREAMING
                            // entries that are not the service's current item of this playlist
                            // become STOPPED.
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!tracksThePlaylist || !isCurrentItem))
                            {
                                // Not playing any more
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Set the state of the current item from the service
                        if (tracksThePlaylist && isCurrentItem)
                        {
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When neither holds, continue
                            // leaves its cache state untouched.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(uri, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded flags are reconciled, with the
                    // same file checks; playback states are left alone.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    // A present file needs no change, so this item does not set
                                    // changed.
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            Boolean changed = (Boolean) results;
            // Rows are redrawn only for an uncancelled pass that changed something and while the
            // recycler view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true if the cached file exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        // Null or empty names count as absent; otherwise the name is resolved inside the cache
        // service's directory. Example: a.mp3 is checked as a.mp3 under that directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Broadcast Receiver extension for handling changes sent
     * from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String audioAction = intent.getAction();

            // Only update things if this playlist is playing
            if (!isPlayingPlaylist())
            {
                return;
            }

            // The state arrives as a constant name parsed with valueOf, so it must match a
            // PlaybackState constant exactly; a missing or unknown name throws.
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(audioAction))
            {
                String stateExtra = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state)
                {
                    // Preparing shows the now-playing text, the pause button and a steady 0:00
                    // before audio starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        showTimeText();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped blanks a real title but leaves the no_track placeholder in
                        // place.
                        resetSeekBar();
                        updatePlayControls(false);
                        showTimeText();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar sets the duration and restarts the once-a-second progress
                        // chain.
                        updateSeekBar();
                        updatePlayControls(true);
                        showTimeText();
                        break;

                    case Paused:
                        // Paused only swaps the buttons and starts blinking; the position stays
                        // where the last update left it.
                        updatePlayControls(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Update adapter on row views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(audioAction))
            {
                // Sync the time display
                if (Audio461171.this.seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    Audio461171.this.seekBar.setProgress(seekPosition);
                    Audio461171.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioAction))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track; non-empty text is blanked when the service
                // is stopped and a real title is on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Clear the text when stopped
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(audioAction))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(audioAction))
            {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is; otherwise the error replaces it and
                // updateSeekBar will not overwrite it.
                if (error != null)
                {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Broadcast Receiver extension for handling changes sent
     * from the Audio Cache Service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast Receiver extension for handling ringtone set
     * responses from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast Receiver extension for handling responses from
     * the Audio Playlist Manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String audioAction = intent.getAction();
            // Loaded playlist: adopt the manager's playlist with the current modes, sync it with
            // the service, redraw, save it back and refresh the seek bar.
            if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(audioAction))
            {
                // Pass the new playlist to the service only if the service has none or the same one
                boolean refreshService = true;
                // Decided before playlist is replaced, so the service's playlist is compared with
                // the old one: false with no service or when the service holds a different
                // playlist, which then keeps playing.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    refreshService = false;
                }

                // Modes are read before the swap, so the stored modes rather than the loaded
                // file's end up on the new playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist = Audio461171_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist may already hand the playlist to the service; the
                    // refreshService step below repeats the hand-over when allowed.
                    syncServicePlaylist(playlist);

                    // Apply playlist to interface
                    refreshPlaylistView();

                    // Set correct shuffle and repeat modes on the indicators
                    updateModeIndicators();

                    // Save the loaded playlist
                    savePlaylist();

                    // refreshService true implies audioService was non-null when it was decided.
                    if (refreshService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Make sure time text is updated
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(audioAction))
            {
                // Playlist not present, start background service to expand this playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(audioAction))
            {
                // Same steps as a loaded playlist, but without saving or refreshing the seek bar,
                // since the expand intent asked the manager to save; the refresh animation stops
                // even when no playlist came back.
                boolean refreshService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    refreshService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist = Audio461171_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Apply playlist to interface
                    refreshPlaylistView();

                    // Set correct shuffle and repeat modes on the indicators
                    updateModeIndicators();

                    if (refreshService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(audioAction)
                    && "com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.broadcast.ERROR".equals(audioAction))
            {
                // Only ERROR gets here; ERROR_EXPANDING stops the refresh animation and other
                // statuses are ignored. The status is parsed with valueOf, so it must name a
                // PlaylistStatus constant.
                String stringStatus = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the current track and playback state of a loaded playlist
     * with the playlist of the audio service, then hands it to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // No service or no playlist means nothing to sync.
        if (audioService == null || loadedPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepareComparison();
            // Compared by identity with the field playlist; both callers assign playlist =
            // loadedPlaylist first, so an identical object skips index matching.
            if (!servicePlaylist.isSameObject(playlist))
            {
                // A different playlist in the service is left playing and the loaded one is not
                // handed over.
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                {
                    return;
                }

                // Find the service's current track in the loaded playlist
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is kept only if its item equals the service's current item;
                // otherwise that item is searched in the loaded list, by item and then by URI.
                // Example: index 3 holds B while C plays and C sits at 5 in the loaded list, so 5
                // is used.
                if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        trackIndex = loadedPlaylist.indexOf(trackItem);
                        if (trackIndex == -1)
                        {
                            trackIndex = loadedPlaylist.indexOfUri(trackItem.uri);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // -1 or an out-of-range index leaves the loaded playlist's own position.
                if (loadedPlaylist.isValidIndex(trackIndex))
                {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The playback state is copied whenever the service has a playlist, including the
            // identical object.
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Reached when the service had no playlist or a matching one.
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Loads the current playlist in background
     */
    private void loadPlaylist(long maxAge)
    {
        // Start intent naming the JSON file and the maximum accepted age; PlaylistManagerReceiver
        // handles the loaded or not-loaded answer.
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.LOAD",
                null, this, Audio461171_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461171_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Saves the current playlist in background
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887920.Audio461171.PlaylistManager.action.SAVE",
                null, this, Audio461171_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461171_playlist.json");
        // The playlist is published through the static setter before the service starts, since the
        // intent carries only the file name.
        Audio461171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the playlist from the resources in background
     */
    private void expandPlaylist()
    {
        // Publishes an expander built without tracks in this method, with the current modes and
        // owner, then sends the four resource array ids and the file name, asking the manager to
        // save once expanded.
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                this.getApplicationContext(), Audio461171_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461171/playlist_1";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio461171_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461171_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461171_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461171_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461171_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461171_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Refresh the list view with the current playlist, synchronized
     * to the service, if any
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with the row layout and afterwards only given the new
        // playlist.
        if (recyclerView.getAdapter() == null)
        {
            // Build adapter and populate the list first
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461171));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The stored scroll position is applied after every refresh.
        restoreListPosition();

        // Auto-play waits for both a playlist and the service; if either is missing, autoPlayTrack
        // and autoPlayPending stay for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // The requested track plays only if the service is stopped or paused on another
                // playlist. Example: a service paused on this same playlist stays paused and the
                // request is dropped.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the requested track unless the service is busy with this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request nothing more happens and the flag reset below is
                // skipped.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the SharedPreferences holding the playlist modes.
     * @return SharedPreferences
     */
    private SharedPreferences getPreferences2()
    {
        // Private file shared by the shuffle and repeat getters and setters; the list position
        // uses the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Try loading from preferences
        Playlist.RepeatMode loaded = loadRepeatMode();
        // The branches below run only when loadRepeatMode returns null, and then prefer the
        // playlist, then the service, then OFF.
        if (loaded == null)
        {
            if (playlist != null)
            {
                loaded = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                loaded = audioService.getRepeatMode();
            }
            else
            {
                loaded = Playlist.RepeatMode.OFF;
            }
        }

        return loaded;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Try loading from preferences
        Playlist.ShuffleMode loaded = loadShuffleMode();
        if (loaded == null)
        {
            if (playlist != null)
            {
                loaded = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                loaded = audioService.getShuffleMode();
            }
            else
            {
                loaded = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return loaded;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences fInfo = getPreferences2();
        // A missing key reads as OFF's name; a stored name that is not a RepeatMode constant makes
        // valueOf throw.
        return fInfo != null
                ? Playlist.RepeatMode.valueOf(fInfo.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences fInfo = getPreferences2();
        // A missing key reads as SEQUENTIAL's name; an unknown stored name makes valueOf throw.
        return fInfo != null
                ? Playlist.ShuffleMode.valueOf(fInfo.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The first two keys live in getPreferences2's file, the last three in the activity's
     * getPreferences file written by saveListPosition.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The activity's playlist is shuffled again on every switch to SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the mode too, but is shuffled only when hasSameOrder reports
        // a different order from the activity playlist, or when the activity has none.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Also save it to the preferences for the next time
        SharedPreferences fInfo = getPreferences2();
        if (fInfo != null)
        {
            SharedPreferences.Editor fEdit = fInfo.edit();
            if (fEdit != null)
            {
                fEdit.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes before returning, so the next read sees the new mode.
                fEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (mode)
            {
                // SEQUENTIAL shows the plain icon in the off colour; SHUFFLE keeps the current
                // drawable and takes the accent colour.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Unlike shuffle, the service gets the repeat mode through its own setter rather than
        // through its playlist object.
        if (this.audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Also save it to the preferences for the next time
        SharedPreferences fInfo = getPreferences2();
        if (fInfo != null)
        {
            SharedPreferences.Editor fEdit = fInfo.edit();
            if (fEdit != null)
            {
                fEdit.putString(REPEAT_MODE_KEY, mode.name());
                fEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (mode)
            {
                // OFF uses the plain repeat icon in the off colour, ONE_TRACK the repeat-one icon
                // in the accent colour, and ALL_TRACKS the plain icon in the accent colour; the
                // SRC_IN filter applied after the switch sets the final tint.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, with only its text changed for each message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Save the current scroll position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no item is fully visible, for example in an empty list, and is stored as 0.
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences fInfo = getPreferences(MODE_PRIVATE);
        if (fInfo != null)
        {
            SharedPreferences.Editor fEdit = fInfo.edit();
            if (fEdit != null)
            {
                fEdit.putInt(LIST_INDEX_KEY, listIndex);
                if (playlist != null)
                {
                    // The playback state name and current index are stored too;
                    // restoreListPosition reads only the list index back.
                    fEdit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    fEdit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                fEdit.commit();
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences fInfo = getPreferences(MODE_PRIVATE);
        if (fInfo != null)
        {
            // A missing key scrolls to the top.
            int listIndex = fInfo.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returns true if the audio service is playing this playlist.
     */
    private boolean isPlayingPlaylist()
    {
        // Gate for every service-driven UI update; false when either the playlist or the service
        // is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Plays the track selected in the playlist view.
     *
     * @param index index of item in the playlist view
     */
    private void playTrack(int index)
    {
        // The index is set before the adapter lookup, so the selection moves even when no item or
        // no service is available.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist; a null adapter or item ends the call.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // Each chosen track hands this playlist to the service with retries reset and
            // auto-resume off, then starts the play intent carrying the index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
            startService(i);

            // Look the title view up again on the next update
            trackTitleView = null;

            // If the service is not bound yet, the same play intent also binds it;
            // onServiceConnected then refreshes the seek bar, so updateSeekBar is skipped here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Sets the audio file as a ringtone, notification sound or alarm
     * using SetRingtoneService.
     *
     * @param index Index of the track in the playlist
     * @param type Sound type: 1 ringtone, 2 notification sound, 4 alarm
     */
    private void setAsSound(int index, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and telephony for ringtones; each failure shows its own toast and
        // stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Type 1 is the ringtone.
        if (!hasTelephony() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist folder and the type; its answer comes back as a
        // local broadcast registered in onStart.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    private static boolean isExternalStorageMounted()
    {
        // Read-only media reports a different state and fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type)
    {
        int resId;
        // Maps the setAsSound types 1, 2 and 4 to names; any other value, for example 3, throws,
        // so callers translate the menu's alarm code 3 to 4 first.
        switch (type)
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Handler called when a dialog is to be shown.
     * @param id Dialog id to show
     * @return Dialog to be shown
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The body is inflated anew each time the dialog is created; onPrepareDialog fills
                // it on each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or by cancel clears showingTrackInfo, so the next
                                // save does not record an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                // Indeterminate progress while info is fetched; cancelling it cancels the task and
                // removes the dialog so it is built again next time.
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        // Only an active task is cancelled; with none running, cancel just closes
                        // the dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio461171.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                // Unknown ids go to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handler called when a dialog is to be shown.
     * @param id Dialog id to prepare
     * @param dialog Dialog to be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Fills the view from the track info fields each time the dialog shows, only while
            // showingTrackInfo is true.
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Set the title text
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // A missing or empty title shows the track_has_no_title string.
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist text, showing it only if it is set
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field has a heading, a divider and a text view, shown together
                // when the value is non-empty and hidden together otherwise; album, year,
                // shoutcast and description repeat this pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set the album text, showing it only if it is set
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set the year text, showing it only if it is set
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast text, showing it only if it is set
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set the description text, showing it only if it is set
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored in a posted runnable so it runs after the text is
                        // set; only the description branch restores it.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO)
        {
            // Starts the fetch for pendingItem by one of three paths: live stream status, asset
            // metadata, or stream metadata.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // A live stream whose URI equals the last failed one skips the fetch and shows
                // basic info at once; others start a MetadataFetchTask.
                if (item.trackType.isLiveStream())
                {
                    // Fetch the stream status unless it was fetched for this URI already
                    if (hasStatusChanged(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code)
                            {
                                // Only codes -3 and -1 keep the URI; other error codes are ignored.
                                if ((code == -3) || (code == -1))
                                {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // Reached when the URI equals lastBadHtml or is null.
                    showTrackInfo(item, TrackInfo2.emptyStreamInfo());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A null result becomes an empty TrackInfo, and the tags are copied into
                        // finals before being posted to the handler.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                infoTask = null;
                                pendingItem = null;
                                // Removing the progress dialog, clearing the task and item, and
                                // showing the info dialog all happen on the main thread.
                                Audio461171.this.removeDialog(DIALOG_GETTING_INFO);

                                // Example: a file with an empty title tag shows the playlist
                                // item's title instead.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                // Non-stream items never show the shoutcast rows, since an empty
                                // string hides them.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Audio461171.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                // Check if the track is an asset
                if (item.isAsset())
                {
                    // Asset tracks are read through an AssetFileDescriptor, prefixing the playlist
                    // folder when it is non-empty. Example: folder Audio461171/playlist_1 and uri
                    // t.mp3 open Audio461171/playlist_1/t.mp3.
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    infoTask = task;

                    // Load metadata from asset item
                    try
                    {
                        String uriPath = item.uri;
                        String assetPath = playlist != null ? playlist.folder : null;
                        String url = (assetPath != null && !"".equals(assetPath))
                                ? assetPath + "/" + uriPath : uriPath;
                        task.execute(getAssets().openFd(url));
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the task state is cleared and basic info
                        // is shown by the same path as a live stream without status.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Show the basic info of the track
                                    showTrackInfo(item, TrackInfo2.emptyStreamInfo());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is read by a StreamInfoTask from its URI.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pendingItem the progress dialog is removed on a later pass of the main loop.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // No item to get info for
                        Audio461171.this.removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clears the task state at once and does the UI work in a posted runnable, so it may be
        // called from a fetch callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss progress dialog
                    Audio461171.this.removeDialog(DIALOG_GETTING_INFO);

                    // emptyStreamInfo is compared by identity, so only that exact object counts as
                    // no data; a real result builds a song line and a five-line status block.
                    if (info != null && info != TrackInfo2.emptyStreamInfo())
                    {
                        String eol = System.getProperty("line.separator");

                        // Example: item Radio with song Tune becomes Radio, two line separators,
                        // then Tune; an empty song leaves just Radio.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + eol + eol + info.getSongTitle() : item.title;

                        // Stream status text
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tag fields, so artist, album and year are blanked to hide
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Display the dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio461171.this.showDialog(DIALOG_TRACK_INFO);

                    Audio461171.this.hasStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * Returns true if the given URI differs from the one the last status was fetched for.
     */
    private boolean hasStatusChanged(String html)
    {
        // Null counts as unchanged, so a null URI never triggers a fetch. Example: with
        // lastBadHtml null, any non-null URI returns true.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the user-granted access checked by canWrite;
        // earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the track info, if available, in the activity instance state.
     *
     * @param savedInstanceState Bundle to hold activity instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item for which information is being fetched
        if (pendingItem != null)
        {
            // Written only when a fetch is pending; AudioItem must be Parcelable for this.
            savedInstanceState.putParcelable(SAVED_GETTING_INFO, pendingItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the dialog scroll position if needed
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The live scroll offset is captured only while the dialog shows; otherwise the
                // key is omitted and onCreate reads 0.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save progress state
        savedInstanceState.putBoolean(SAVED_PROGRESS, refreshing);

        // Save action settings
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_EXPANDABLE, playlistExpandable);

        // Save status text
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring happens in onCreate; this runs only the base implementation.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        // An item id of -1 is not a row index, so the base handler gets it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // The item id is the playlist index set by onCreateItemContextMenu; the group id chooses
        // the action.
        final int index = itemId;

        Intent intent;
        AudioItem item;
        switch (groupId)
        {
            case 6: /* TRACK INFO */
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        pendingItem = item;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case 1: /* RINGTONE */
                // Ringtone, notification and alarm check write-settings access first; without it
                // the user is sent to the system screen, and handleRingtonePermission then covers
                // the storage permission.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleRingtonePermission(1, index);
                    }
                    else
                    {
                        handleWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2: /* NOTIFICATION */
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleRingtonePermission(2, index);
                    }
                    else
                    {
                        handleWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: /* ALARM */
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        handleRingtonePermission(3, index);
                    }
                    else
                    {
                        handleWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4: /* SHARE */
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Share text is built from the item and falls back to the fallback
                            // title when empty.
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        FallbackTitle.getTitle(this, fallbackTitleId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11: /* PLAY AFTER DOWNLOADING */
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {
                        // Two ids from IdGenerator keep the play and load PendingIntents distinct,
                        // since PendingIntents with equal intents and request codes are treated as
                        // the same one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461171_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load of
                        // this playlist file.
                        Intent loadIntent = Audio461171_PlaylistManager.createLoadIntent(this,
                                "Audio461171_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is requested directly
                            // with the play intent; otherwise a DOWNLOAD start intent carries the
                            // same data with AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: /* DOWNLOAD */
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {
                        // A plain download calls the bound service directly, or sends a start
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case 13: /* CANCEL DOWNLOAD */
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15: /* PLAY */
                // Groups 14 and 15 both play the row's track.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: /* PAUSE */
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: /* STOP */
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: /* RESTART FROM THE BEGINNING */
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the current track, restart seeks to 0 and resets its stored cache
                    // progress; for any other row only the cache progress is reset. Rows redraw
                    // when anything changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    // Update adapter on row views
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: /* DELETE DOWNLOADED FILE */
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Delete uses the bound cache service when available, otherwise a DELETE
                        // start intent.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Each handled group returns true, even when its checks led to no action.
        return true;
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            String nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song with artist A and year 1999 but no album gives Song (A,
                // 1999); with only album B it gives Song (B).
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // A public URI is appended after a space. An item with no title falls back to its
                // URI alone, and a non-empty result is wrapped in R.string.listening_to.
                trackText = item.hasShareableUri()
                        ? (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + item.uri
                        : nowPlayingText;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackText = item.uri;
            }
        }
        // An empty result stays empty so callers can apply their own fallback.
        return trackText.length() == 0 ? "" : getString(R.string.listening_to, trackText);
    }

    private void handleWriteSettingsPermission(final int ringtone, final int index)
    {
        // The menu code goes into pendingPermissionRequest and the row index into
        // pendingPermissionType, both held until onActivityResult continues or clears them.
        this.pendingPermissionRequest = ringtone;
        this.pendingPermissionType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // showPermissionDialog passes this listener for both OK and Cancel, so
                    // BUTTON_NEGATIVE lands in default.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's page of the write-settings screen;
                            // the result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            // Clear current request
                            Audio461171.this.pendingPermissionRequest = -1;
                            Audio461171.this.pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Clear current request
                    Audio461171.this.pendingPermissionRequest = -1;
                    Audio461171.this.pendingPermissionType = -1;
                }
            });
    }

    private void handleRingtonePermission(final int ringtone, int index)
    {
        // Storage permission step for the three menu codes: when granted, setAsSound runs now;
        // otherwise Android's runtime request runs with the code as request code.
        this.pendingPermissionRequest = ringtone;
        this.pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should show a rationale for the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When Android asks for a rationale, this dialog comes first; OK requests the
                // permission, while Cancel or dismissal clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio461171.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio461171.this.pendingPermissionRequest);
                                    break;

                                default:
                                    // Clear current request
                                    Audio461171.this.pendingPermissionRequest = -1;
                                    Audio461171.this.pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear current request
                            Audio461171.this.pendingPermissionRequest = -1;
                            Audio461171.this.pendingPermissionType = -1;
                        }
                    });
                return;
            }

            // The request code is the pending request; the result comes in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtone);
            return;
        }

        // Permission is granted
        switch (ringtone)
        {
            // Menu code 3 maps to sound type 4. Example: alarm from the context menu calls
            // setAsSound(index, 4).
            case 1:
                setAsSound(index, 1);
                break;

            case 2:
                setAsSound(index, 2);
                break;

            case 3:
                setAsSound(index, 4);
                break;

            default:
                break;
        }

        // Clear current request
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the menu codes from handleRingtonePermission; the saved row
        // index is used, and both pending fields are cleared afterwards whatever the result.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear current request
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Access is rechecked with canWriteSettings rather than read from resultCode; on success
        // the pending request moves on to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Permission was granted, continue the pending operation
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1)
                {
                    handleRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            }
            else
            {
                // Clear current request
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here when state is retained across a configuration change and reset in the next
        // onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so refreshPlaylistView can restore it after
        // a reload.
        super.onPause();

        // Save the current scroll position
        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean process = false;
        switch (menuItem.getItemId())
        {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                process = true;
                break;

            case R.id.refresh:
                // Save list position to local storage
                saveListPosition();

                // Expand the resources
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                process = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists and show no toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    process = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    process = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    process = true;
                }
                break;

            case R.id.share:
            {
                String nowPlayingText = "";
                // With a prepared service, the text comes from its now-playing text, unless that
                // is the no_track string, plus a shareable URI; otherwise it is built from the
                // playlist's current item. Example: now-playing X with URI u gives the
                // listening_to text for X, a space, then u.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the fallback title.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            FallbackTitle.getTitle(this, fallbackTitleId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                process = true;
                break;
            }

            // The shuffle items leave process false, so the base handler also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                process = true;
                break;

            default:
                break;
        }
        // Unhandled items and the shuffle items go on to the base class.
        return process || super.onOptionsItemSelected(menuItem);
    }
}
