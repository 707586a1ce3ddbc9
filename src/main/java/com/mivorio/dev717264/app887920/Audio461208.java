/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and sends commands to both as explicit
 * started-service intents. Playlists come from Audio461208_PlaylistManager as local broadcasts,
 * with the list itself passed through the manager's static setLastPlaylist/getLastPlaylist pair,
 * and are then pushed into the service so both sides agree on the current track. Service binding
 * and the three broadcast receivers are set up in onStart and released in onStop. Shuffle and
 * repeat modes are kept in a private preferences file that takes precedence over the values on the
 * playlist or the service. Context-menu choices are routed by group id, and the ringtone-style
 * actions first pass a WRITE_SETTINGS step and then a storage-permission step, with the pending
 * choice held in two fields between the steps.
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
 * Serves as click listener for the transport buttons and as both listeners handed to
 * PlaylistAdapter, so row taps, row long-presses and the control bar all end up in methods of this
 * class.
 */
public class Audio461208 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced as a whole rather than edited in place, by the service's copy in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, so each replacement has to be handed
     * to the adapter again through updateListAdapter or adapter.setPlaylist.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found yet. It is
     * saved across recreation and compared with the no_track string in several places to tell an
     * idle title from a real one.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created once by showToast and then reused with setText, so quick repeated mode changes
     * update a single Toast instead of queueing several.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * The trackInfo fields hold exactly what dialog 2 displays. They are filled by the lookup
     * callbacks in onPrepareDialog or by showTrackInfo, saved in onSaveInstanceState, and read
     * back by onPrepareDialog when the dialog is rebuilt after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup for dialog 3; cancelled when that dialog is cancelled and in onDestroy,
     * and set to null by the callbacks once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched; non-null means dialog 3 is waiting for a result. It is
     * saved as a Parcelable so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose metadata fetch reported code -3 or -1; a stream with this
     * uri is not fetched again. Declared volatile so a write from another thread is seen by later
     * reads.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader cacheCallback;
    /**
     * True while dialog 2 is on screen; onPrepareDialog fills nothing when it is false, and the OK
     * button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet; onCreate fills it from FallbackTitle.getTitleId, and it is passed
     * to FallbackTitle.getTitle to build the share text used when nothing better is available.
     */
    int themeColor = -1;
    /**
     * The ringtone-style action (1 ringtone, 2 notification, 3 alarm) and the row index waiting on
     * a permission step; -1 in both means nothing is pending. They are reset after the permission
     * result, on denial and on dialog cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean startupPending = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ThemeHelper parentReachability = new MivorioActivity.ThemeHelper();

    /**
     * Both start from the same literal and are overwritten by applyThemeColors. accentColor tints
     * play, pause, previous, next, the times and the title; tintColor tints the shuffle and repeat
     * indicators while those modes are off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int swatchColor;

    /**
     * Set when onServiceConnected runs; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives, so onStart does not
     * bind a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from bindService's return value in onStart, so a failed bind leaves it false and the
     * next onStart tries again; onServiceConnected also sets it.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareInActionBar decides whether the share item is
     * pinned to the action bar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private boolean retainingInstance;

    /**
     * True when the track resource arrays allow expansion through the playlist manager. It picks
     * between loading a saved playlist and building one in place, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available;
     * onServiceConnected and updateListAdapter clear it after acting on it.
     */
    private boolean playOnLoad;

    /**
     * Set when a refresh spinner was wanted before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner and startRefreshProgress clears the flag.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; saved across recreation so the menu
     * keeps its shape after rotation.
     */
    private boolean needRefreshAction;

    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible; with titleBlinkOn false
     * the first tick hides it and sets the flag, and the next tick shows it again. It runs while
     * playback of this playlist is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE :
                                View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    /**
     * Local broadcast manager used to register and unregister the three receivers; a non-null
     * receiver field means it is registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created during field initialisation, so it uses the looper of the constructing thread, which
     * for an activity is the main thread; runnables posted here can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second and reschedules itself only while isPlaying is
     * true, so after a pause the loop ends on its next tick. It also ends once onStop clears
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar receives -1, which ProgressBar
                // clamps to 0, and the time text is reset.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. Whichever of onServiceConnected and updateListAdapter first has both a playlist and a
     * service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; audioService can still be null
            // if that reference returns nothing, which is why the later steps test it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Redrawn first so the seek bar, times and buttons reflect the service now that it is
            // known.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && titleBlinker != null) {
                titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty playlist already in the service is adopted only when it is the same
                // playlist as ours; a different one is left playing untouched. An empty or absent
                // service playlist is replaced with ours.
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Each time this screen takes over the service playlist, the retry count
                        // is reset and auto resume switched off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // The adapter gets the service's copy so the list highlights the service's
                        // current track rather than the one loaded locally.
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

                // An explicit auto-play index takes priority over playOnLoad, and both are cleared
                // so updateListAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else {
                    if (playOnLoad) {
                        playTrackAt(0);
                        playOnLoad = false;
                    }
                }
            }
            // The indicators are redrawn after binding so they show the effective modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the bound cache service and marks it bound before starting CacheSyncTask,
            // whose main branch needs owner.cacheService to be non-null.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheFile("Audio461208_cache.dat");
            // owner is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio461208.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            // Only the flag and the loader callback are cleared; cacheService itself keeps its
            // last value.
            cacheCallback = null;
        }
    };

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio" and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource rather than from code.
     */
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; if the
     * service cannot be obtained the device is treated as having a phone. It hides the ringtone
     * entry and blocks setting a ringtone on devices without one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony;
        boolean phoneService;
        telephony = (TelephonyManager) this.getSystemService("phone");
        phoneService = true;
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneService = false;
        }
        return phoneService;
    }

    /**
     * Request code 50 is the one requestWriteSettingsAccess uses when it opens the system
     * write-settings page. The grant is re-checked with canWriteSettings instead of relying on
     * resultCode; if granted, a pending action continues to the storage-permission step, otherwise
     * the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyMediaWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the two mode indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands our playlist to the service and asks it to start at the playlist's
            // current index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    broadcastIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackIndex);
                    broadcastIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                    startService(broadcastIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(broadcastIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(broadcastIntent);
                }

            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn; nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent broadcastIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(broadcastIntent);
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
                    Intent broadcastIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(broadcastIntent);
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
                // Any mode other than SEQUENTIAL counts as on, so a tap from any other mode
                // switches to SEQUENTIAL.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is applied to
                // the service and the playlist, stored, and announced with a toast.
                Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id of each entry names the action and the item id carries the row position, so
     * onContextItemSelected can find the track without extra state. Example: long-pressing row 4
     * on a phone with every switch on adds entries with groups 6, 1, 2, 3 and 4, all with item id
     * 4.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a position outside the playlist, so no menu entries appear for it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its switch and a phone-capable device; the other three
            // depend only on their switches.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the row position set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a row position, so such items go straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The chosen item is stored before showDialog(3) because onPrepareDialog for dialog 3
        // reads trackInfoItem to start the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need permission to write system settings; with it they go on to the
        // storage-permission step, without it the user is sent to the settings page and the choice
        // waits in the pending fields.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAccess(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAccess(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAccess(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent send = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // An empty text from buildNowPlayingText, as for an item with neither
                            // title nor uri, is replaced by listening_to filled with the fallback
                            // title.
                            String message = text.length() == 0
                                    ? getString(R.string.listening_to, FallbackTitle.getTitle(this, themeColor))
                                    : text;
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                    }
                }
                break;
            // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service to fire when the download completes. It carries the row
            // index, playlist id, the manager's prefs prefix, a title when one exists and a nested
            // PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be downloaded; other
                    // rows are ignored without any message.
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Two separate codes from IdGenerator.nextId keep the play and load
                        // PendingIntents distinct. Extras do not make PendingIntents differ, and
                        // with flags 0 a matching existing one would be returned with its old
                        // extras.
                        int requestCode = IdGenerator.nextId();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461208_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio461208_PlaylistManager.buildLoadIntent(this,
                                "Audio461208_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the request goes through its download
                            // method; otherwise the same request is sent as a DOWNLOAD start
                            // intent with AUTOPLAY true and the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing: the same two routes as group 11, with AUTOPLAY false and
            // no PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when it is not bound, nothing is sent.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // playlist; for any other row the choice does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: for the service's current row it seeks to 0 and also
            // clears the stored progress; for other rows only the stored progress is cleared, and
            // only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The list is redrawn only if one of the two branches changed something.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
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
            // Deletes the downloaded file for the row, directly through the bound cache service or
            // as a DELETE start intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteDownload(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups report true even when a guard stopped the action, so the base class does
        // not see the item.
        return true;
    }

    /**
     * Builds the control bar and list, restores saved state, then either asks the playlist manager
     * for a saved playlist or builds one from resources, before applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461208_activity_title);
        // The controls are inflated into a ViewStub; with the inflated id set to NO_ID the
        // inflated view keeps the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are looked up only if not already cached, since updatePlayPauseButtons
        // and applyThemeColors use the same fields.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since later code calls recyclerView without
        // testing it; setHasFixedSize tells RecyclerView that item changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = FallbackTitle.getTitleId(this);

        // isRotating is true when dialog 2 was showing, and first becomes false when a lookup was
        // in progress; either one makes the later loadPlaylist call use an age limit of 0 instead
        // of one day. Example: restoring with ShowingTrackInfo true calls loadPlaylist(0L).
        boolean isRotating = false;
        boolean first = true;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRotating = showingTrackInfo;
            // The key matches the one written in onSaveInstanceState; both must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                first = false;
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not trigger the
        // auto-play request again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        // When the manager is already loading or expanding, no second request is sent; the result
        // arrives later as a broadcast. Expandability is recomputed only on a fresh start, and the
        // spinner is restored if an expansion is running.
        if (Audio461208_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461208_track_types,
                        R.array.Audio461208_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio461208_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461208_track_types,
                    R.array.Audio461208_track_files);
            // An expandable playlist is loaded from the saved file through the manager, which
            // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A non-expandable one is built
            // here from the resource arrays in the folder Audio461208/playlist_30 and shown at
            // once.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh start accepts a saved playlist up to one day old
                loadPlaylist(isRotating || !first ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461208/playlist_30";
                Playlist.PlaylistExpander withTracks = expander.addTracks(
                        this,
                        R.array.Audio461208_track_files,
                        R.array.Audio461208_track_titles,
                        R.array.Audio461208_track_descriptions,
                        R.array.Audio461208_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getEffectiveShuffleMode();
                withTracks.repeatMode = getEffectiveRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                updateListAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real accent.
        applyThemeColors(-1);
    }

    /**
     * With color -1 the accent becomes the primary colour of the toolbar_theme attribute, and
     * keeps its previous value if that attribute does not resolve. The tint is the theme's
     * secondary colour, given the accent as second argument, or the accent itself when the theme
     * does not resolve; the views are then coloured.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // tintColor starts equal to accentColor and is replaced only if the toolbar theme
        // resolves.
        this.tintColor = this.accentColor;
        int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, swatchTheme),
                    this.accentColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Dialog 2 shows the gathered track details; dialog 3 is the spinner shown while they are
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Cancelling the spinner cancels the lookup, forgets the item and removes the dialog
            // so the next showDialog(3) builds a new one.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareInActionBar) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is captured here because startRefreshProgress needs it; a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument onCreateOptionsMenu with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its callback does not show dialogs for a finished activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * consumed decides whether the base class also sees the item; the shuffle items leave it
     * false, and the repeat items set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Share text, traced: with a prepared service playing "X" and a shareable current
            // item, the message is listening_to with "X", then a space and the item uri. Without a
            // prepared service it comes from the playlist's current item through
            // buildNowPlayingText; if still empty, the fallback title is used.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item2);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeColor));
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(send);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(broadcastIntent);
                }

                consumed = true;
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playback state each time the screen goes to the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the fields from the trackInfo values; for dialog 3 it starts the
     * lookup that will eventually replace dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        // Nothing is filled when dialog 2 is not meant to be showing or its view is missing.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            // Artist, album, year, trackInfoShoutcast and description are optional sections; each
            // one's heading, divider line and text are shown or hidden together, depending on
            // whether the value is non-empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            view = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            view = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            view = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, after the view has
                    // been laid out with its new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are looked up with MetadataFetchTask, unless their uri matches
                // lastBadHtml. Assets are read from an asset file descriptor with
                // AssetTrackInfoTask, and any other item goes to StreamInfoTask.
                if (item.trackType.isLiveStream()) {
                    // Skip fetching metadata for a stream that failed before
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only codes -3 and -1 mark the uri as already tried.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        // The task is stored in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can cancel it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before opens dialog 2 at once with the item's own
                        // title and description and no fetched details.
                        showTrackInfo(item, TrackInfo2.emptyStreamInfo());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are addressed relative to the playlist folder. Example:
                            // folder "Audio461208/playlist_30" and uri "a.mp3" give
                            // "Audio461208/playlist_30/a.mp3"; with no folder the uri is used
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {

                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog is still shown, with empty details, from a posted runnable.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(item, TrackInfo2.emptyStreamInfo());
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }

                }
            } else if (handler != null) {
                // No item to look up, for example after a cancel: the spinner is removed in a
                // posted runnable, after the current showDialog call has returned.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, the radio entries for shuffle and repeat are checked to match the
     * effective modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        int id;
        MenuItem item;
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;
                MenuItem item22 = subMenu.findItem(id);
                if (item22 != null) {
                    item22.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item2 = subMenu.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingRequestCode values passed by applyMediaWithPermission,
     * each mapped to its RingtoneManager type; an empty result array, as after a cancelled
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays
                // are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is dropped after every result, including results for codes handled by
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed: EXPANDED status re-runs the expansion, while SAVED
     * or no playlist at all reloads the saved file with a one-day age limit. Any other status
     * keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED || playlist == null) {
                    loadPlaylist(86400000L);
                }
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
     * Saves the track-info dialog state, the refresh flags and the title text; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers, and redraws the controls, which show the
     * idle state until onServiceConnected arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The serviceBinding flag keeps a bind that is still pending from being issued twice;
        // onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent broadcastIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.START",
                    null, this,
                    AudioService.class);
            broadcastIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(broadcastIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own START action intent and connection.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only if its field is null; onStop unregisters it
        // and sets the field back to null, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The redraw runs before onServiceConnected arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, cancels cache syncing, unbinds both services, unregisters the receivers
     * and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Audio461208_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too; both flags reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null, progressRunnable stops rescheduling itself; both views are looked up
        // again the next time they are needed.
        titleView = null;
        seekBar = null;

        stopTitleBlink();

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the accent is applied in either
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so there is nothing to
     * check; Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Second permission step for ringtone, notification and alarm actions. It records the pending
     * choice, then asks for storage permission, first through an explanation dialog when the
     * system asks for a rationale. With permission already granted it calls setRingtoneFromItem at
     * once and clears the pending values.
     */
    private void applyMediaWithPermission(int requestCode, int positionIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = positionIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's positive button requests the permission using
            // pendingRequestCode, so onRequestPermissionsResult receives 1, 2 or 3; the negative
            // button and cancel drop the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio461208.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode
                                        );
                                        return;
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(positionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(positionIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The argument is sent as MAX_AGE_MILLISECS; onCreate passes 0 for a restored activity and
     * 86400000 on a fresh start, and onRestart passes 86400000. The result arrives as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long minAgeMillisecs) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.action.LOAD",
                null, this, Audio461208_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461208_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Example: title "Song", album "A", artist "B" and an empty year give "Song (A, B)", followed
     * by a space and the uri when it can be shared. Without a title, the uri alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so an item with neither title nor uri yields "" rather than a listening_to
        // sentence.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket lists whichever of album, artist and year are present, in that order
                // and comma-separated; example: only artist "B" and year "1999" give "Song (B,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasYear)
                            title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped so callers can test its length and supply their
        // own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the main-thread handler, so it
     * can be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String str = "";

                    // The empty marker is compared by identity, so only the shared object from
                    // TrackInfo2.emptyStreamInfo skips the stream details.
                    if (info != null && info != TrackInfo2.emptyStreamInfo()) {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; with no song title only "Radio" is shown.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online when info.status is non-zero, followed by
                        // one line each for current and unique listeners, peak, maximum and
                        // bitrate.
                        str = getString(
                                (info.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        str = str + newline + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The other detail fields are emptied so values from an earlier item do not
                    // show in this dialog.
                    trackInfoShoutcast = str;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons; the caller tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First permission step: records the pending choice and offers to open the system
     * write-settings page for this package. The page returns to onActivityResult with code 50;
     * declining or cancelling drops the pending choice.
     */
    private void requestWriteSettingsAccess(int requestCode, int positionIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = positionIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                                startActivityForResult(intent, 50);
                                return;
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. When
     * the service holds a different object that is still the same playlist, its current index is
     * carried over; when it holds a different playlist, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepareComparison is called before the identity and sameness checks
                // that follow.
                Playlist.prepareComparison();
                if (!current.isSameObject(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over into the new playlist
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only while the item there is still the
                    // service's current item. Otherwise the playing item is searched for in the
                    // new list, by equality and then by uri. Example: index 3 holds another track,
                    // the playing track is at 5 in the new list, so 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports the same state as the
                // one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; the retry count is reset in
            // either case.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file in the cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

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
     * Finds the view lazily and caches it; setCurrentTimeText and setTrackTitle follow the same
     * pattern.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and that a ringtone target has a phone; then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot be used as any of the three sound types; the toast names
                    // the type through getRingtoneTypeName.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageEventState = Environment.getExternalStorageState();
        boolean isExternalStorageMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(externalStorageEventState)) {
            isExternalStorageMounted = true;
        }

        return isExternalStorageMounted;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Collapses the refresh action view and clears the pending-spinner flag, so a spinner
     * requested before the menu existed is also cancelled.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Moves the playlist to the index, then asks the service to play it, but only when the adapter
     * returns an item for that index and the service is bound; otherwise just the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            currentItem = (AudioItem) adapter.getItem(trackIndex);

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                        trackIndex);
                startService(serviceIntent);
                // titleView is dropped so the next setTrackTitle looks the view up again.
                titleView = null;

                // If the connection is gone, it binds again using the play intent; otherwise the
                // controls are redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen; most commands
     * and all service broadcasts are filtered through it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; the callers in this class pass only the
     * three types listed.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * The playlist folder must match the one used in onCreate, "Audio461208/playlist_30". The expanded
     * list is handed over through setLastPlaylist before the service starts, and comes back as
     * a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // The application context is used for this intent, unlike the other manager intents, which
        // use the activity.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio461208_PlaylistManager.class);
        // The seed playlist carries only folder, modes and owner, with no tracks; the tracks come
        // from the resource array ids sent as extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461208/playlist_30";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461208_PlaylistManager.setLastPlaylist(expander.build());

        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461208_track_files);
        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461208_track_titles);
        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461208_track_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461208_track_types);

        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                "Audio461208_playlist.json");

        // SAVE_AFTER_EXPANDING asks the manager to save the expanded list itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        serviceIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one,
     * restores the scroll position, and then serves any pending auto-play request.
     */
    private void updateListAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio461208));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or service it returns before clearing autoPlayTrack and playOnLoad,
        // so onServiceConnected can still act on them.
        if (playlist == null || audioService == null)
            return;

        // Auto-play starts only when the service is stopped, or paused on another playlist; if it
        // is playing anything, or paused on this one, the request is dropped. Example: paused on
        // this playlist with autoPlayTrack 2 leaves playback alone and sets autoPlayTrack to -1.
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrent)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // playOnLoad follows the same rule with track 0.
            if (!playOnLoad) return;

            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrent)) {
                playTrackAt(0);
            }
        }

        playOnLoad = false;
    }

    /**
     * Holds the stored shuffle and repeat modes; it is separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because getSavedRepeatMode falls back to OFF when the key is absent, the playlist and
     * service fallbacks here are reached only if getPlayerPreferences returns null;
     * getEffectiveShuffleMode works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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
     * The stored string is written with repeatMode.name() in setRepeatMode, so valueOf maps it
     * back to the same constant; a name that no longer exists would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        int position;
        int firstVisible;

        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = 0;
            if (firstVisible != -1) {
                position = firstVisible;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListPosition, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }

        }
    }

    /**
     * With the menu item present, the spinner starts at once; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Remember to start once the refresh action exists
            refreshInProgress = true;
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the tint colour; SHUFFLE keeps the current icon and uses
     * the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the tint colour; ONE_TRACK switches to the repeat-one icon, and
     * both ONE_TRACK and ALL_TRACKS finish with the accent colour applied by the last
     * setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores it, and
     * shows the message when one is given; the options menu passes null, so no toast appears from
     * there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the mode on both playlists; on SHUFFLE our list is reshuffled, and the service list
     * only when it has no match in ours or hasSameOrder says its order differs, so a list already
     * shuffled above is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A null uri counts as not different, so it is never fetched.
     */
    private boolean isDifferentFromLastBad(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Looks up the seek bar afresh and shows either the idle state or the service's current
     * position, duration and title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service playing another playlist, the controls show zero times
            // and the no_track title, and blinking stops.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when nothing meaningful is shown yet,
                // so text set by a broadcast is not overwritten.
                if (titleView == null || statusText == null ||
                        (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String durationText = "0:00";
                if (duration != -1)
                    durationText = TimeFormatter.formatTime(duration);
                setTotalTimeText(durationText);
                // Starts the one-second position poll only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress,
                                                            boolean fromUser) {
                            // A drag seeks the service only when it plays this playlist, but the
                            // time text follows the thumb in either case.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                        TimeFormatter.formatTime(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(
                                SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(
                                SeekBar seekBar) {
                        }

                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The time view is made visible after stopping so it is not left hidden halfway through a
     * blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.action.SAVE",
                null, this, Audio461208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                "Audio461208_playlist.json");
        Audio461208_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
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
     * Runs off the main thread, reconciling cache entries with the files on disk and with what the
     * service is playing, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461208 owner;

        @Override
        protected final Object doInBackground(Object args[]) {
            Playlist playlist = owner.playlist;
            boolean dirty = false;
            int count;
            if (playlist != null && owner.cacheService != null) {
                // When NetworkState.isAvailable is false, the file check below fails for every
                // entry marked downloaded, so all of them are marked not downloaded.
                boolean allowClearItems = NetworkState.isAvailable();
                boolean allowQueueing = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row matches it.
                    AudioItem playingItem = playingSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = playlist.getItem(k);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisItem = item.isSameAs(playingItem);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // An entry marked downloaded whose file is missing loses the mark.
                                // One in DOWNLOADED state without the mark either gains the mark,
                                // when its file exists, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(allowClearItems && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowClearItems && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // state comes from the cacheItem read above, before any setState
                                // call in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started only when downloads are allowed, and
                                // only for downloadable items that are not live streams.
                                if (allowQueueing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !playingThisItem)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track becomes STOPPED.
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; this runs even if the cache had no entry for
                            // the uri.
                            if (playingSamePlaylist && playingThisItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are reconciled, using the same
                    // rules as above.
                    count = playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = playlist.getItem(k);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (allowClearItems && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowClearItems && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // Reports whether any entry changed, so onPostExecute can skip an unneeded redraw.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // Skipped after cancellation, since onStop may already have released the views.
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the new playlist replaces the current one
                boolean applyToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the playlist is replaced, so the new list takes the
                // stored modes rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio461208_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synchronised first, so the adapter and indicators that follow
                    // see the same current track.
                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A freshly loaded playlist is saved again right away.
                    savePlaylist();

                    // applyToService is true when there is a service and it has no playlist, or
                    // already had ours; it then gets the new list a second time with its retry
                    // count reset.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) &&
                            titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is built by expansion; that reply comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, except that no save is issued here; the spinner
                // stops even when no playlist came back.
                boolean applyToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio461208_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            } else if (!"com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev717264.app887920.Audio461208.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING has an effect, stopping
                // the spinner.
                String lastStatusValue = intent.getStringExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (lastStatusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(lastStatusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reacts to playback broadcasts from AudioService, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                // STATE holds an AudioService.PlaybackState name, which valueOf converts back to
                // the enum constant.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // On stop the bar and time are reset, and a real title is blanked; the
                    // no_track text is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the controls, which also restarts the position poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the blinking of the current-time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(newPosition));
                }

            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. If the service is stopped and a real title is
                // showing, the title is blanked instead, matching what the Stopped case does.
                if (nowPlayingText == null || 0 == nowPlayingText.length()) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }

                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
