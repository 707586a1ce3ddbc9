/*
 * Playlist screen that lists audio tracks and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters them, so
 * code reading audioService or cacheService checks for null. The playlist is built from resource
 * arrays in onCreate or comes from Audio461196_PlaylistManager, which loads, expands and saves it
 * and answers by broadcast. Controls and context-menu entries mostly send Intents to the service,
 * whose state broadcasts then update the seek bar, times, title and buttons. Shuffle and repeat
 * modes live in shared preferences and are mirrored into the local and service playlists.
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
 * The activity is its own click listener and its own playlist item and context-menu listener,
 * which lets createPlaylistAdapter pass this one object for three of the adapter's callback
 * arguments. Every row action therefore comes back to onItemClick, onCreateItemContextMenu and
 * onContextItemSelected below.
 */
public class Audio461196 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance of this screen shares the one helper; isParentReachable is where
     * it is consulted, asking whether the parent screen can be reached under the "material"
     * setting.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    private static boolean enabled = true;

    /**
     * Group ids for context-menu items. onCreateItemContextMenu stores the track index as each
     * item's id and one of these values as its group, and onContextItemSelected switches on the
     * group to choose the action. Ids 11 to 19 are handled in onContextItemSelected as well, next
     * to the five entries the menu builder adds.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE   = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_CACHED = 11;
    private static final int MENU_PLAY_STREAM = 12;
    private static final int MENU_DELETE_CACHED = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_AUDIO = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REPLAY = 18;
    private static final int MENU_DELETE = 19;

    /**
     * EXTRA_AUTO_PLAY_TRACK is read into autoPlayTrack only when the screen is created without
     * saved state, so a rotation does not replay it; -1 means no track was requested.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start a metadata
     * lookup, and the lookup's result removes that progress dialog and shows
     * DIALOG_SHOW_TRACK_INFO with the values stored in the trackInfo fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;

    // This is set when the toolbar color is known, so that the
    // "controls" view can have the same color as the toolbar.
    private int toolbarColor;

    /**
     * Inflated in onCreateDialog for the info dialog and kept so onPrepareDialog can fill its
     * headings and onSaveInstanceState can read the scroll offset. It stays null until that dialog
     * has been created at least once.
     */
    private View trackInfoView;

    /**
     * Stays -1 until onCreate resolves it through FallbackTitle; the share paths use it for the
     * text when no track gives any.
     */
    int fallbackTitleRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Uri whose live-stream metadata fetch last failed with code -3 or -1. isNewSource compares
     * against it so the same stream is not fetched again, and it is saved and restored across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Values the track info dialog displays. onSaveInstanceState writes them and onCreate reads
     * them back so the dialog can be refilled after recreation. gettingTrackInfo is the item whose
     * lookup is running and trackInfoTask the running lookup; both are cleared when a result
     * arrives or the progress dialog is cancelled.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Last text passed to setTrackTitle. Comparisons with R.string.no_track decide whether a new
     * title may replace it or whether it is cleared on stop, and it is restored in onCreate.
     */
    private String statusText;

    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is set; while it is null,
     * showRefreshAction can only record progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressPending records a request to show refresh progress made before the menu existed,
     * replayed by onCreateOptionsMenu. playlistExpandable means the list comes through the
     * playlist manager; needRefreshAction keeps the refresh item in the menu. All three survive
     * recreation through the saved state.
     */
    private boolean progressPending;
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * Carry a ringtone, notification or alarm request and its track index across the permission
     * prompt or the system settings screen; -1 in either means nothing is pending. The cancel,
     * negative and completion paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean retainingInstance;
    /**
     * When set, the first of onServiceConnected and refreshList to see both the playlist and the
     * service starts track 0 and clears it; onCreate resets it to false.
     */
    private boolean resumePending;

    /**
     * Track to start once both a playlist and the service exist, or -1. Whichever of
     * onServiceConnected and refreshList gets there first consumes it; refreshList only plays it
     * when the service is stopped, or paused on another playlist, but clears it either way.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Flipped by each blinkTimer tick: true means the next tick makes the time view visible, false
     * that it hides it.
     */
    private boolean blinkOn = false;

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * bindRequested stops onStart from binding a second time before the connection callback
     * arrives; serviceBound is set by that callback. onStop unbinds when either is set and clears
     * both, so the next onStart binds afresh.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * Holds bindService's return value from onStart and is set again by onServiceConnected; onStop
     * unbinds when it is true.
     */
    private boolean cacheBound;

    /**
     * cacheSyncTask is started each time the cache service connects and cancelled in onStop. The
     * receivers are created in onStart and set to null in onStop, so null means not currently
     * registered.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioStateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TrackInfoLoader cacheStateObserver;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views looked up lazily with findViewById by the setters and updatePlayButtons. onStop and
     * playTrack set some of them to null, which makes the next use look them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Gate which context-menu entries are built and which selections are acted on; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created once by showToast and then reused, updating its text and showing it again, rather
     * than making a new Toast for each message.
     */
    private Toast toast = null;
    /**
     * Filled by applyToolbarColor. accentColor tints the active controls and the indicators when
     * their mode is on; inactiveColor tints the shuffle and repeat indicators when off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Bound to the main thread, where the activity is constructed; onPrepareDialog and
     * showTrackInfo post dialog changes through it so they run after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the binders in the connection callbacks, and audioService is cleared in onDestroy.
     * Either may be null before binding completes, which is why every use is guarded.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * The list the adapter shows. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own object when the service holds an equivalent list, so screen and service
     * can end up sharing one instance.
     */
    private Playlist playlist;

    /**
     * On connect: refresh the player UI, start blinking if this playlist is paused, reconcile the
     * screen's and the service's playlists, then honour autoPlayTrack or resumePending, and
     * finally redraw the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceReference. get() may yield null, and the
            // later checks in this method allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service holds a non-empty equivalent list, the screen adopts that object so
            // index and playback state follow the service. If it holds none or an empty one, the
            // service is given this screen's list. A different non-empty list in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Both branches reset their flag right away, so a second connection in the same
                // session does not restart playback.
                if (autoPlayTrack >= 0) {
                    // A specific track must be played. Do so and reset so this
                    // is done only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Refreshed after any playlist swap above, since getShuffleMode and getRepeatMode may
            // fall back on the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, mergeAndDelete and setCacheFile run before CacheSyncTask starts, so the sync
     * works against the file set here. The task is handed this activity and reads its playlist and
     * services from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheFile("Audio461196_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio461196.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStateObserver = null;
        }
    };

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. OK
     * starts it with request code 50, which onActivityResult matches; Cancel, the back key or any
     * other button clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own write-settings page rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Before API 23 (M) changing system settings needed no approval from the user, so the check
     * passes; from M on, Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second stage after write-settings: the storage permission. With it granted, setRingtone runs
     * at once for the type matching requestCode and the pending pair is cleared. Without it, a
     * rationale dialog is shown when the system asks for one, otherwise permission is requested
     * directly. The ACTIVITY_REQUEST_* values equal the PERMISSION_REQUEST_* ones, e.g. the alarm
     * entry passes 3, the answer returns with code 3, and onRequestPermissionsResult sets
     * TYPE_ALARM.
     */
    private void setSoundWithPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same value as requestCode at this
                                // point, so the answer returns with the code that selects the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio461196.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Request permission - see onRequestPermissionsResult below.
        } else {
            // Permission is already held, so the sound is set immediately; pendingTrackIndex was
            // just set from trackIndex.
            switch (requestCode) {
                case ACTIVITY_REQUEST_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTIVITY_REQUEST_NOTIFICATION:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTIVITY_REQUEST_ALARM:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * back key or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * These must stay equal to the PERMISSION_REQUEST_* values below, because the same number is
     * used first as the request code and then as the permission request code.
     */
    private static final int ACTIVITY_REQUEST_RINGTONE = 1;
    private static final int ACTIVITY_REQUEST_NOTIFICATION = 2;
    private static final int ACTIVITY_REQUEST_ALARM = 3;

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * An empty grantResults array, which the system delivers when the request is interrupted, is
     * treated as denied. The pending pair is cleared whatever the outcome, including for codes
     * handed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, it continues with the storage check; if not, the pending request is
     * dropped. super still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The adapter receives the playlist as it is at this moment; refreshList later swaps in newer
     * lists with setPlaylist instead of building a new adapter.
     */
    private PlaylistAdapter createPlaylistAdapter() {
        return new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio461196);
    }

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Applies the visibility for the current blinkOn and then flips it, so
                    // successive ticks alternate visible and invisible; resetBlink stops the timer
                    // and forces the view visible.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    /**
     * Polls the service position roughly once a second and reposts itself only while the service
     * reports playing, so the loop ends on its own when playback stops. It also ends at the next
     * tick after onStop sets seekBar to null. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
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
                String text = TimeFormatter.formatTime(position);
                setCurrentTime(text);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * -1 means no swatch color: the accent then comes from the toolbar theme's primary color, or
     * stays at its previous value when the theme attribute is missing. inactiveColor starts equal
     * to the accent and is replaced by the theme's secondary color when a toolbar theme exists.
     * Each control found is then tinted, shuffle and repeat with inactiveColor.
     */
    private void applyToolbarColor(int color) {

        if (color == -1) {
            // No color given: take it from the toolbar theme, if there is one.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns SEQUENTIAL when nothing has been stored, and null only when getPrefs yields null.
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Stored preferences take priority; the playlist and then the service are consulted only when
     * no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist, shuffling it when switching on, and then to the
     * service's list. The service list is shuffled only when its order differs from the local
     * list, so a list already in the local order is not shuffled a second time. The mode is then
     * shown, written to preferences and announced by toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint to accentColor and keeps the drawable already set; SEQUENTIAL
     * and any other mode reset the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same rules as getSavedShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * As with shuffle, the stored preference wins and the playlist, service and OFF are fallbacks
     * only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist; the local list, indicator and preference are then updated in the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable tinted with the accent; ALL_TRACKS keeps the
     * plain repeat drawable but tints it with the accent; OFF and any other value use the plain
     * drawable with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created lazily with empty text and
     * then has its text replaced for each message.
     */
    private void showToast(String message) {

        if (message != null && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the row stored by saveListScroll from this activity's own preferences
     * (getPreferences), not the named file from getPrefs; with nothing stored it scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int playlistIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(playlistIndex);
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * answers -1, together with the playlist's playback state name and current index. It runs on
     * pause and before a refresh so restoreListScroll can return to the same row.
     */
    private void saveListScroll() {
        if(layoutManager == null) {
            return;
        }
        int playlistIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (playlistIndex == -1) {
            playlistIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", playlistIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the service's list is equivalent to this
     * screen's. Controls, the service receiver and updatePlayerUi use it to choose between
     * commanding the service and working on the local list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist; in every other
     * case play is shown, and the two buttons get opposite visibility.
     */
    private void updatePlayButtons(boolean playing) {
        boolean alsoThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (alsoThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (alsoThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text. Title "Song", no subtitle, artist "Ann" and album "Live" give "Song
     * (Ann, Live)", and a web link appends a space and its uri. Without a title the uri alone is
     * used, and a null item gives empty inner text. A non-empty result is wrapped by
     * R.string.listening_to; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;
                String subTitle = item.description;
                String artist = item.artist;
                String album = item.album;
                boolean hasSubTitle = subTitle != null && subTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // Parts inside the parentheses keep the fixed order subtitle, artist, album and
                // are joined by a comma and space; e.g. title "Song" with only album "Live" gives
                // "Song (Live)".
                if (hasSubTitle || hasArtist || hasAlbum) {
                    listeningText += " (";
                    if (hasSubTitle) {
                        listeningText += subTitle;
                        if (hasArtist) {
                            listeningText += ", ";
                            listeningText += artist;
                        }
                        if (hasAlbum) {
                            listeningText += ", ";
                            listeningText += album;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", ";
                            listeningText += album;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                    }
                    listeningText += ")";
                }
                if (item.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // An empty result stays empty so the callers can detect it and substitute the fallback
        // title.
        return listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
    }

    /**
     * Play hands the local playlist to the service and starts it at the list's current index by
     * Intent with player type 0; the service reports progress back by broadcast. Pause and stop
     * send their actions only when bound. Prev and next command the service only when it plays
     * this playlist; otherwise they move the local current index and redraw the list, or report a
     * missing playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent =
                                new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        // Starts from track 0 when there is no playlist.
                        int startTrack = 0;
                        Playlist list = playlist;
                        if (list != null) {
                            startTrack = list.getCurrentIndex();
                        }
                        intent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                                startTrack);
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent =
                                new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent =
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
                // SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step; e.g. two taps starting from OFF end on ALL_TRACKS.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored before anything is
     * played.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index is set first. Playback starts only if the adapter has an item at
     * index and a service reference exists: the playlist is handed over and a play Intent with the
     * index is sent. titleView is cleared so the next setTrackTitle looks it up again. When not
     * bound, the same Intent is used to bind; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        // Play the selected track, keeping the same playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If we are not yet bound to the service, bind to it.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The track index becomes each entry's item id so onContextItemSelected can find the track,
     * and the group id names the action. Invalid indices get no menu at all; an index without an
     * item gets a generic header and no track info entry. Ringtone is offered only when
     * hasPhoneService is true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index) == false) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            String toolbarTitle = item.title;
            contextMenu.setHeaderTitle(toolbarTitle);
            contextMenu.add(
                    MENU_TRACK_INFO,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                contextMenu.add(
                        MENU_RINGTONE,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            contextMenu.add(
                    MENU_NOTIFICATION,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(
                    MENU_ALARM,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(
                    MENU_SHARE,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Assumes a phone when the TelephonyManager is unavailable; otherwise any phone type except
     * PHONE_TYPE_NONE counts, so for example a device without a phone radio returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            int phoneType = tm.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * An item id of -1 means the entry was not built with a track index, so it goes to super.
     * Sound entries need write-settings permission first and storage permission second before
     * setRingtone runs. Groups not listed go to super; every handled group returns true, even when
     * its checks led to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            // Not for us.
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTIVITY_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(ACTIVITY_REQUEST_RINGTONE, index);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTIVITY_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(ACTIVITY_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            }
            case MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTIVITY_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(ACTIVITY_REQUEST_ALARM, index);
                    }
                }
                break;
            }
            // The share text comes from buildListeningText; when it is empty, for example for an
            // item with neither title nor uri, the fallback title is used. A missing playlist or
            // item only shows a toast.
            case MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = buildListeningText(item);
                            if (shareText.length() == 0) {
                                shareText =
                                        getString(
                                                R.string.listening_to,
                                                FallbackTitle.getTitle(this, this.fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Queues a download of the track with autoplay off: directly when the cache service is
            // bound, otherwise through a DOWNLOAD Intent that starts the service. Live streams and
            // items that are not downloadable are skipped.
            case MENU_PLAY_STREAM: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI",
                                    selectedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Acts only while the cache service is bound, cancelling the download for the track's
            // uri.
            case MENU_DELETE_CACHED: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; other rows do nothing.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent =
                                    new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent =
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_PLAY:
            case MENU_PLAY_AUDIO: {
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // For the playing track, the service seeks to 0 and the stored cache progress is
            // reset; for another track only the cache progress is reset, which needs the cache
            // service. The list is redrawn only when one of these happened.
            case MENU_REPLAY: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingTrack = playingPlaylist ? playlist.isCurrentIndex(index) : false;
                    boolean refreshList = false;
                    if (playingPlaylist && playingTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Builds a chain: a PLAY Intent for the audio service, carrying the track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file, is wrapped in a PendingIntent the cache service fires once the download ends.
            // Each PendingIntent gets its own IdGenerator request code, since with flags 0 an
            // existing matching PendingIntent would be returned instead of a new one.
            case MENU_PLAY_CACHED: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && (!selectedItem.trackType.isLiveStream())) {
                        // Download the track and start playing it once it is done.
                        int intentRequestCode = IdGenerator.nextId();
                        Playlist list = playlist;
                        String trackTitle = selectedItem.title;
                        Intent serviceStartIntent =
                                new Intent(
                                        "com.mivorio.dev717264.app887920.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        serviceStartIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
                        serviceStartIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            serviceStartIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        serviceStartIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461196_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceStartIntent.putExtra(
                                    "com.mivorio.dev717264.app887920.extra.TITLE",
                                    trackTitle);
                        }
                        // The playlist must be loaded before the track can be played.
                        Intent playlistLoadIntent =
                                Audio461196_PlaylistManager.createLoadIntent(this,
                                        "Audio461196_playlist.json");
                        serviceStartIntent.putExtra(
                                "com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        playlistLoadIntent,
                                        0));
                        PendingIntent onDownloadedIntent =
                                PendingIntent.getService(
                                        this, intentRequestCode,
                                        serviceStartIntent, 0);
                        // When unbound, the cache service is started with AUTOPLAY set and the
                        // same PendingIntent as its autoplay Intent, giving the same outcome as
                        // the direct call.
                        if (onDownloadedIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true,
                                        onDownloadedIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                        selectedItem.uri);
                                // Download and start playing.
                                serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", onDownloadedIntent);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Removes the downloaded file through the bound cache service, or starts that service
            // with a DELETE Intent for the uri when unbound.
            case MENU_DELETE: {
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null) {
                    break;
                }
                Intent deleteServiceIntent = null;
                if (cacheService != null) {
                    cacheService.deleteDownload(selectedItem.uri);
                } else {
                    deleteServiceIntent =
                            new Intent(
                                    "com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    deleteServiceIntent.putExtra(
                            "com.mivorio.dev717264.app887920.extra.FROM_URI",
                            selectedItem.uri);
                    startService(deleteServiceIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461196_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id given by the
        // music_controls layout. If inflation yields no view, the stub is hidden.
        ViewStub musicStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(
                    R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicStub.inflate();
            if (musicControlsView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // These lookups run after the inflation above, so buttons inside the inflated controls are
        // found.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = FallbackTitle.getTitleId(this);
        }

        // True when the saved state had the info dialog open or a lookup in progress; it then
        // forces a reload with maximum age 0 instead of accepting a saved file up to a day old.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo =
                    (AudioItem)savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(
                            "TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString(
                            "TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString(
                            "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString(
                            "TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString(
                            "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString(
                            "StatusText");
            if (statusText != null) {
                // Puts the saved title back before any service state arrives.
                setTrackTitle(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        resumePending = false;
        // While the manager is already loading, this screen waits for its broadcast instead of
        // starting another load. Expandability is computed here only on a fresh start, since the
        // saved state already restored it otherwise, and refresh progress is shown if the manager
        // is expanding.
        if (Audio461196_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio461196_track_types,
                                R.array.Audio461196_track_files);
            }
            if (Audio461196_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461196_track_types,
                    R.array.Audio461196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a playlist up to a day old; a restored one is reloaded.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built here from the resource arrays with the
                // saved modes and shown at once through refreshList, with no manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461196/playlist_22";
                Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(
                                this,
                                R.array.Audio461196_track_files,
                                R.array.Audio461196_track_titles,
                                R.array.Audio461196_track_descriptions,
                                R.array.Audio461196_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded again by onDelayedAdLoad.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Tints the controls from the theme now; onToolbarSwatchReady calls it again with the
        // swatch's bottom color when that is known.
        applyToolbarColor(-1);
    }

    /**
     * Runs once per id until removeDialog is called. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can refill it each time it is shown. OK and cancel both
     * clear showingTrackInfo so the dialog is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                String message =
                        getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling only cleans up while a lookup task exists: the task is interrupted,
                // the pending item cleared, and removeDialog makes the next showDialog build a
                // fresh progress dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needed; a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem searchMenuItem = menu.findItem(R.id.share);
            if (searchMenuItem != null) {
                searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (searchMenuItem != null) {
                    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup with interruption and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items count as handled only with a playlist, and shuffle items never set handled, so
     * both may also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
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
            // Prefers the service's now-playing text while it is prepared, skipping the no_track
            // placeholder, and appends the current item's uri when hasShareableUri is true.
            // Without a prepared service it uses the local current item. Empty text falls back to
            // the fallback title, so a share Intent is sent in every case.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            String noTrackStr = getString(R.string.no_track);
                            if (!title.equals(noTrackStr)) {
                                shareText =
                                        getString(
                                                R.string.listening_to,
                                                title);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isWeb = currentItem.hasShareableUri();
                        if (isWeb) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildListeningText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    FallbackTitle.getTitle(this, fallbackTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * For the info dialog this runs on every showDialog, including the automatic re-show after
     * recreation, and does nothing unless showingTrackInfo is set and the view exists. Each
     * section's heading, divider line and text are shown only when its value is non-empty and
     * hidden otherwise; an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                TextView trackTitleHeading =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleHeading != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    trackTitleHeading.setText(title);
                }
                View heading = null;
                View line = null;
                TextView textView = null;

                heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                line =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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

                heading =
                        trackInfoView.findViewById(R.id.album_heading);
                line =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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

                heading =
                        trackInfoView.findViewById(R.id.year_heading);
                line =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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

                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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

                final TextView descriptionTextView;
                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line =
                        trackInfoView.findViewById(R.id.description_line);
                descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll happens after layout, when the ScrollView knows
                            // its content height; the offset comes from saved state or 0 for a
                            // fresh result.
                            scrollView.post(new Runnable() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts one of three lookups for gettingTrackInfo. Live streams use MetadataFetchTask
            // unless their uri is the one that last failed; asset tracks read tags from the opened
            // asset file; other tracks use StreamInfoTask on the uri. With no item, removal of the
            // progress dialog is posted so it runs after this prepare returns.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem selectedItem = gettingTrackInfo;
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        if (isNewSource(selectedItem.uri)) {
                            gettingTrackInfo = selectedItem;
                            MetadataFetchTask metadataTask =
                                    new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                                        @Override
                                        public void onLoaded(TrackInfo2 trackInfo) {
                                            showTrackInfo(selectedItem, trackInfo);
                                        }

                                        @Override
                                        public void onError(String uri, int code) {
                                            // Only codes -3 and -1 mark the uri as already tried.
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = uri;
                                            }
                                        }
                                    });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{selectedItem.uri});
                        } else {
                            // A uri already known to fail skips the fetch and shows the dialog
                            // with empty stream info.
                            showTrackInfo(selectedItem, TrackInfo2.emptyStreamInfo());
                        }
                        break;
                    }
                    gettingTrackInfo = selectedItem;
                    // Fills the dialog fields from the tag result, using empty strings when
                    // trackInfo is null, then replaces the progress dialog with the info dialog.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = selectedItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    if (selectedItem.isAsset()) {
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = selectedItem.uri;
                            // The asset path is folder and uri joined by a slash when the playlist
                            // has a folder, e.g. folder "a" and uri "b.mp3" give "a/b.mp3";
                            // otherwise the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the
                            // empty-info dialog is posted to run after this prepare call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(selectedItem, TrackInfo2.emptyStreamInfo());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{selectedItem.uri});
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
    }

    /**
     * Checks the submenu entries for the current modes each time the menu opens: any shuffle mode
     * other than SEQUENTIAL maps to on, and any repeat mode other than ONE_TRACK and ALL_TRACKS
     * maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int idToCheck = -1;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    idToCheck = R.id.shuffle_mode_off;
                } else {
                    idToCheck = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(idToCheck);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(idToCheck);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return the screen resyncs with the manager. An EXPANDED status expands again, and a
        // SAVED status or a null playlist reloads a file up to one day old (86400000 ms).
        if (playlistExpandable) {
            PlaylistStatus status = null;
            AdManager.refresh();
            status = Audio461196_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                loadPlaylist(86400000L);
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

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored trackInfoScrollY is not written and onCreate reads 0. The keys match those read back
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and player type 0; BIND_AUTO_CREATE creates it
     * when not running. Each receiver is created and registered only when its field is null, so
     * repeated onStart calls without onStop do not register twice. updatePlayerUi runs again from
     * onServiceConnected when the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // If the music service is not running, start it and connect
        // with it.
        if (serviceBound == false) {
            if (bindRequested == false) {
                bindRequested = true;
                Intent intent =
                        new Intent(
                                "com.mivorio.dev717264.app887920.audio.action.START",
                                null,
                                this,
                                AudioService.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBound takes bindService's result, so a failed bind leaves it false and the next
        // onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioStateReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcast.registerReceiver(
                        audioStateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving, and cancels the cache
     * sync. Receivers are unregistered and set to null so onStart registers fresh ones. seekBar is
     * cleared, which ends progressRunnable at its next tick, and the blink and refresh progress
     * are reset.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio461196_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Close the connection to the service.
        // The service continues to run if music is playing.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioStateReceiver != null) {
            localBroadcast.unregisterReceiver(
                    audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        resetBlink();

        hideRefreshAction();
    }

    /**
     * A topColor of -1 leaves the controls' background alone; bottomColor is handed to
     * applyToolbarColor, where -1 means fall back on the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int bottomColor) {
        if (topColor != -1) {
            toolbarColor = topColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bottomColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461196_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // No feedback is shown for either result.
            if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".
                    equals(action)) {
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Publishes a playlist built from an expander with this screen's folder and modes as the
     * manager's current list, then starts EXPAND with the four resource arrays and the file name;
     * SAVE_AFTER_EXPANDING is passed as true. Refresh progress stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio461196_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461196/playlist_22";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461196_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461196_track_files);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461196_track_titles);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461196_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461196_track_types);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                "Audio461196_playlist.json");
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED maps
     * the playback state to button, seek bar, time and title changes and then redraws the list; a
     * state name that matches no PlaybackState constant makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".
                    equals(action)) {

                String playerStateStr =
                        intent.getStringExtra(
                                "com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playerStateStr);
                switch (state) {
                    // While a track loads: its text becomes the title, pause is shown, blinking
                    // stops and the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    }
                    // The play button returns and the current time blinks until resetBlink is
                    // called.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Resets the bar and time and stops blinking; the seek bar is looked up again
                    // because onStop may have cleared it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String defaultTime = "0:00";
                        setCurrentTime(defaultTime);
                        updatePlayButtons(false);
                        resetBlink();
                        // Clear the title unless it already shows "no track".
                        if (statusText != null) {
                            String noTrack =
                                    getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".
                    equals(action)) {
                // Skipped while seekBar is null, for example between onStop and the next
                // updatePlayerUi.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(
                            TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title is not
                // already no_track, the title is cleared instead, e.g. a text that arrives after
                // Stop leaves the title blank.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            String noTrack =
                                    getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".
                    equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".
                    equals(action)) {
                // A non-null error message replaces the title.
                String message =
                        intent.getStringExtra(
                                "com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; it stops the timer and leaves the time
     * visible, so stopping mid-blink does not leave it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False when unbound or when the name is null or empty; otherwise checks for the file inside
     * the cache service's directory.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Runs off the main thread, like any AsyncTask's doInBackground, and reconciles each item's
     * cache entry with the files on disk and with what the service is playing, returning whether
     * anything changed so onPostExecute can redraw. It reads the activity's fields directly, so
     * activity must be set before execute.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Void, Object> {

        Audio461196 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist list = activity.playlist;
            boolean someItemChanged = false;
            if (list != null && activity.cacheService != null) {
                // Tied to network state: without network, downloaded entries are marked not
                // downloaded even if their file exists.
                boolean cacheUsable = NetworkState.isAvailable();
                boolean autodownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameTrack =
                            list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with an empty item, so
                    // none counts as the current track.
                    AudioItem current = isSameTrack
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemIsCurrentTrack = item.isSameAs(current);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                            // A downloaded flag without a usable file is cleared; an entry in
                            // state DOWNLOADED without the flag is marked downloaded when its file
                            // exists, or reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    someItemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                someItemChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download allowed, queued items that can be downloaded are
                            // started; an entry marked PLAYING or STREAMING that is not the
                            // service's current track is set to STOPPED.
                            if (autodownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (isSameTrack == false || itemIsCurrentTrack == false)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                someItemChanged = true;
                            }
                        }
                        // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                        // service; a service neither playing nor paused leaves the entry as it is.
                        if (isSameTrack && itemIsCurrentTrack) {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, playbackState);
                            someItemChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, with the
                    // same rules as above.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                someItemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return someItemChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears any pending request.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            progressPending = true;
        }
    }

    /**
     * Also clears a pending request, so a menu built later starts collapsed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist object is handed to the manager through its static setter before SAVE starts,
     * and the Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio461196_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                "Audio461196_playlist.json");
        Audio461196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * TYPE_RINGTONE a phone radio; each failure shows a toast naming the problem. On success
     * SetRingtoneService is started with the item, folder and type, and its result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        String text =
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType));
                        Toast.makeText(
                                this,
                                text,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent =
                                new Intent(
                                        this,
                                        SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        serviceIntent.putExtra(
                                "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text =
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));
            Toast.makeText(
                    this,
                    text,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        String name = getString(typeResId);
        return name;
    }

    /**
     * False for null and for the uri that last failed; e.g. after a -1 error on a uri, asking
     * again for that uri returns false and the dialog shows empty info.
     */
    private boolean isNewSource(String source) {
        boolean isSource =
                source != null &&
                        (! source.equals(lastBadHtml));
        return isSource;
    }

    /**
     * Asks the manager to load the saved file with maxAgeMillis as its age limit; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
     * playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio461196_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                "Audio461196_playlist.json");
        intent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread replaces the progress dialog with
     * the info dialog. With real stream info, the current song follows the item title after two
     * line separators, e.g. "Radio" and "Tune" give "Radio", a blank line, "Tune", and a status
     * block is built from listener counts and bitrate. The emptyStreamInfo object, compared by
     * identity, yields only the item title.
     */
    private void showTrackInfo(final AudioItem selectedItem,
                               final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (trackInfo != null && trackInfo != TrackInfo2.emptyStreamInfo()) {
                        String separator =
                                System.getProperty("line.separator");
                        trackInfoTitle =
                                trackInfo.getSongTitle().length() > 0 ? selectedItem.title + separator + separator
                                        + trackInfo.getSongTitle() :
                                        selectedItem.title;
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners,
                                                        trackInfo.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no tag fields, so artist, album and year are emptied
                    // and the related dialog sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =
                            selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewSource(selectedItem.uri);
                }
            });
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's, keep the current repeat
     * and shuffle modes, hand it to the service and redraw. LOADED also saves it and refreshes the
     * player UI; EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding, and an
     * ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sourceAdopted = true;
                // && binds tighter than ||, so sourceAdopted is false when unbound, or when the
                // service holds a list that differs from the one shown before the swap.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sourceAdopted = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedList =
                        Audio461196_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sourceAdopted) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playerState =
                                    audioService.getPlaybackState();
                            if (playerState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sourceAdopted = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sourceAdopted = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedList =
                        Audio461196_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sourceAdopted) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.Audio461196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusStr =
                        intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the new list to the service, keeping the current track if the
        // service is playing an equivalent list.
        private void adoptPlaylist(Playlist list) {
            if (audioService != null && list != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    // The service holds an equivalent but distinct list, so its current track is
                    // carried over: its own current index when that matches the playing item, else
                    // the playing item's position in the new list, found by item and then by uri.
                    Playlist.prepareComparison();
                    if (!serviceList.isSameObject((Object) playlist)) {
                        // A service holding a different playlist is left untouched by this early
                        // return.
                        if (!serviceList.isSamePlaylist(list)) {
                            return;
                        }
                        int currentIndex = serviceList.getCurrentIndex();
                        if (currentIndex == -1
                                || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem trackItem = audioService.getCurrentItem();
                            if (trackItem != null) {
                                currentIndex =
                                        list.indexOf(trackItem);
                                if (currentIndex == -1) {
                                    currentIndex =
                                            list.indexOfUri(trackItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (list.isValidIndex(currentIndex)) {
                            list.setCurrentIndex(currentIndex);
                        }
                    }
                    // The playback state is copied from the service even when both lists are the
                    // same object.
                    list.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(list);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * With the service playing this playlist, seeking is enabled and maximum, position, total time
     * and title are synced from the service, and progress polling starts if it is playing.
     * Otherwise the bar is disabled and every field resets to 0:00 and no_track. The title is
     * replaced only when none is shown or it reads no_track, so an error message stays.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position =
                            audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration =
                            audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the time text
                // follows the drag whenever a service reference exists.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(
                                                TimeFormatter.formatTime(progress));
                                    }
                                }
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved row. With a playlist and service present, a pending autoPlayTrack plays only when the
     * service is stopped, or paused on a different playlist, and is cleared either way;
     * resumePending does the same with track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(createPlaylistAdapter());
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !serviceIsThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumePending) {
                    return;
                }
                boolean serviceIsThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !serviceIsThisPlaylist) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }
}
