/*
 * Shows one playlist of audio tracks with play, pause, previous and next buttons, a seek bar,
 * shuffle and repeat controls, and per-track context menu actions. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * playback state, position and playlist-manager results reach the views only while the activity is
 * started. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio461178_PlaylistManager through startService, with results coming back as broadcasts. When
 * the service already holds a playlist with the same content, the activity adopts the service's
 * Playlist object so both share one current index and playback state. Track info uses two managed
 * dialogs: id 3 is a progress dialog whose onPrepareDialog starts a background fetch, and id 2
 * shows the result from the trackInfo fields, which survive rotation through the saved-instance
 * bundle.
 */
package com.mivorio.dev717264.app887920;

import android.annotation.TargetApi;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev717264.app887920.AudioService.PlaybackState;
import com.mivorio.dev717264.app887920.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887920.Playlist.RepeatMode;
import com.mivorio.dev717264.app887920.Playlist.ShuffleMode;
import com.mivorio.dev717264.app887920.PlaylistAdapter.OnItemClickListener;
import com.mivorio.dev717264.app887920.PlaylistAdapter.OnItemContextMenuListener;

import java.io.File;
import java.io.IOException;

public class Audio461178 extends MivorioActivity
    implements View.OnClickListener, OnItemClickListener, OnItemContextMenuListener
{
    /**
     * Static, so its value belongs to the process and not to a single activity instance.
     */
    private static boolean firstLaunch = true;
    /**
     * -1 means not yet resolved; onCreate fills it from FallbackTitle.getTitleId, and the share
     * actions pass it to FallbackTitle.getTitle when no track text can be built.
     */
    int appNameId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission dialog
     * or the system settings screen is open; -1 means no request is pending. This is the group
     * number, not the 1/2/4 type that startSetRingtone receives.
     */
    private int pendingSoundType = -1;
    /**
     * Track index paired with pendingSoundType; both are reset to -1 together on every cancel,
     * refusal or completion path.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart; the play intents built in this class
     * still pass player type 0 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Set only from onToolbarSwatchReady when a real background color arrives, and used as the
     * music controls background.
     */
    private int toolbarColor;
    /**
     * Initial tint only; applyThemeColors, called from onCreate with -1 and again from
     * onToolbarSwatchReady, overwrites it before the controls are normally seen.
     */
    private int primaryColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors first copies
     * primaryColor here and then derives it from the toolbar theme when one resolves.
     */
    private int secondaryColor = -0x20000001;

    /**
     * Null until audioConnection connects and set to null again in onDestroy;
     * onServiceDisconnected and onStop leave it as it is, so a restarted activity may still hold
     * the earlier reference.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds only
     * while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not issue a second bind while one is
     * pending, and so onStop unbinds even when the connection never reported in.
     */
    private boolean bindRequested = false;
    /**
     * Gates the ringtone entry in the track context menu and its handler; together with the three
     * flags below it is only read in the shown code, so every action stays enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false the share item
     * is removed from the options menu.
     */
    private boolean shareInMenu = true;

    /**
     * Replaced wholesale by PlaylistManager broadcasts, by the service's copy in
     * onServiceConnected, or by the directly built list in onCreate; the adapter must be pointed
     * at the same object for rows to match.
     */
    private Playlist playlist;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each tick flips the elapsed-time view, not the title. Trace: titleVisible starts false, so
     * the first tick hides the time and sets the flag true, the second shows it and sets it false,
     * and so on until resetTitleBlink stops the timer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Blink phase flag; resetTitleBlink forces the time view visible but does not reset this flag,
     * so the next blink may begin from either phase.
     */
    private boolean titleVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; other code
     * compares it with the no_track string to decide whether a title may be overwritten, and it is
     * saved in the instance bundle.
     */
    private String statusText;

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter() without a null check and so
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * there; the callbacks use it to remove dialog 3 from any thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Runs on each bind. audioService is set before updatePlayerControls because that method reads
     * it. serviceReference.get() can still give null, which is why the following steps check for it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding the service through
            // serviceReference; a different binder type would throw ClassCastException here.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();

            // The blink is started only when the service is paused on this activity's playlist,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null) {
                if (isPlayingOurPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        // Blink the current time
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // An empty or absent service playlist receives ours, with retries reset and
                // auto-resume turned off so the service does not start playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist or playlist is empty so set it from our 
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // Same playlist as the service, so use the service's copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // An AutoPlayTrack index from the launch intent wins over autoPlayOnLoad; both are
                // cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators are redrawn here because the playlist may just have been swapped for
            // the service's copy.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so code that checks
            // audioService for null still sees the old reference.
            serviceBound = false;
        }
    };
    /**
     * mergeAndDelete runs with the shared file name before setCacheFile switches the service to
     * this activity's own cache file. A new CacheSyncTask is created on every connect, and owner
     * is assigned before execute because doInBackground reads it right away.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCacheFile("Audio461178_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio461178.this;
            cacheSyncTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // cacheStatus is cleared with the binding; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    /**
     * Holds bindService's return value from onStart, so it is false when the bind could not be
     * made, and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheStatus;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until dialog 2 is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area, saved across rotation and applied in
     * onPrepareDialog; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the contents of dialog 2; an empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; saved as a parcelable so onCreate can
     * tell a fetch was in progress, and cleared by every completion, error and cancel path.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose status page failed to load; isNewBadHtml compares against it so
     * that stream is not fetched again. Declared volatile and saved in the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the PlaylistManager route; onRestart and onStop act
     * only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList and onServiceConnected to start track 0 once both the playlist and the
     * service are present; onCreate sets it false and nothing in the shown code sets it true.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The refresh menu item while it exists in the options menu; null when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spin requested before the menu item existed; onCreateOptionsMenu starts the animation when
     * it finds this set. It is false again once the animation has been started.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * rotation.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 should show track info; cleared by the dialog's OK button or cancel, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * Runs once a second on the seek bar's queue. A position of -1 shows "0:00"; the bar itself
     * clamps the -1 passed to setProgress. It reposts itself only while the service is playing, so
     * a pause ends the loop and updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                
                    String s = TimeFormatter.formatTime(position);
                    setCurrentTimeText(s);
                }
                else {
                    seekBar.setProgress(position);
                    
                    String s = "0:00";
                    setCurrentTimeText(s);
                }
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Looked up lazily because the controls come from a ViewStub inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and each consumer
     * resets it to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to null in onStop and found again by updatePlayerControls or the Stopped branch of the
     * receiver.
     */
    private SeekBar seekBar;

    @Override public void onItemClick(final int trackIndex) {
        // A negative index is dropped, so a click on a row without a position starts nothing.
        if (trackIndex < 0) {
            return;
        }
        
        playTrack(trackIndex);

        String type = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The menu group picks the action and the item id carries the track index, which is how
        // onContextItemSelected finds the track again. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            // The track info entry needs a real item; without one only the generic header is
            // shown, but the sound and share entries are still offered.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio, checked through
            // isTelephonyAvailable.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "T", album "A", artist "B", playable url "u" gives "T (A, B) u". With no
     * title only the url is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses list only the parts present, joined by ", ". Example: title "T",
                // no album, artist "B", year "Y" gives "T (B, Y)"; with only a year it gives "T
                // (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String albumArtistText = trackTitle;
                    albumArtistText += " (";
                    if (hasAlbum) {
                        albumArtistText += album;
                        if (hasArtist) {
                            albumArtistText += ", " + artist;
                        }
                        if (hasYear) {
                            albumArtistText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        albumArtistText += artist;
                        if (hasYear) {
                            albumArtistText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        albumArtistText += year;
                    }
                    albumArtistText += ")";
                    trackTitle = albumArtistText;
                }
                // The uri is added only in the titled branch and only when the item reports a
                // shareable uri.
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                // Without a title the raw uri is used as it stands, with no shareable check.
                trackTitle = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        
        // An empty result stays empty so callers can substitute the app-title fallback.
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    /**
     * Before Android 6.0 the write-settings permission cannot be withheld, so true is returned;
     * from API 23 the system is asked with Settings.System.canWrite.
     */
    @TargetApi(23) private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }

    private void setAsSoundWithPermission(final int soundType, final int trackIndex) {
        // Stored before any dialog or permission request because those callbacks and
        // onRequestPermissionsResult read the pending values rather than these parameters.
        pendingSoundType = soundType;
        pendingItemIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog asks first; its positive button requests storage permission
            // with pendingSoundType as the request code, and any other button clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission.
                                    ActivityCompat.requestPermissions(Audio461178.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                    break;

                                default:
                                    pendingSoundType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, request immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Have permission to write data so just do it
            switch (soundType) {
            // Menu groups map to SetRingtoneService types: 1 to 1, 2 to 2 and 3 to 4, the same
            // mapping onRequestPermissionsResult uses.
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist's tracks with the files on disk and
     * with what the audio service is playing, in the background. doInBackground returns a Boolean
     * telling whether any entry changed, and onPostExecute then redraws the list. It reads owner
     * fields such as playlist and audioService from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio461178 owner;
        
        @Override protected Object doInBackground(Object ... params) {
            boolean changed = false;
            final Playlist playlist = owner.playlist;
            
            if (playlist != null && owner.audioCacheService != null) {
                // autoCache gates whether a downloaded file may count as cached; with no network
                // it is false, so even a file on disk is treated as not cacheable and its
                // downloaded flag is cleared.
                boolean autoCache = NetworkState.isAvailable();
                boolean allowQueueing = NetworkState.isDownloadAllowed();

                // Without an audio service only the downloaded flags are reconciled. Trace: flag
                // set, network up and file present: skip; flag set but file missing: flag cleared;
                // flag clear with state DOWNLOADED: flag set if the file is present, otherwise
                // state reset to NONE; each change marks changed.
                if (owner.audioService == null) {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        if (owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Wants to be downloaded. If it actually is and they still want it to be
                                // then just skip it. If anything has changed then adjust it to match reality.
                                boolean mayCache = autoCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (mayCache) {
                                    continue;
                                }

                                // File missing or caching no longer allowed, so turn auto caching off
                                owner.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                // This is not set to be auto cached. If it has been marked as downloaded
                                // then update it
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // Make sure it really is downloaded before saying it should be auto cached.
                                boolean mayCache = autoCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                if (mayCache) {
                                    // Really is downloaded, so mark it for caching
                                    owner.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // Saved as downloaded, but the file isn't there, so reset the cache item
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // nowPlaying is true only when the service holds this playlist; otherwise the
                    // empty item stands in for the current item so no track matches it.
                    boolean nowPlaying = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = nowPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        boolean thisIsNowPlaying = item.isSameAs(nowPlayingItem);

                        if (owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Wants to be downloaded. If it actually is and they still want it to be
                                // then just skip it. If anything has changed then adjust it to match reality.
                                boolean mayCache = autoCache && owner.isCachedFileAvailable(cacheItem.fileName);

                                if (!mayCache) {
                                    // File missing or caching no longer allowed, so turn auto caching off
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                // This is not set to be auto cached. If it has been marked as downloaded
                                // then update it
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure it really is downloaded before saying it should be auto cached.
                                    boolean mayCache = autoCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                    
                                    if (mayCache) {
                                        // Really is downloaded, so mark it for caching
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        // Saved as downloaded, but the file isn't there, so reset the cache item
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            
                            // The state comes from the cacheItem fetched at the top of this
                            // iteration. Queued entries are sent to download only when downloads
                            // are allowed and the track is downloadable and not a live stream; a
                            // PLAYING or STREAMING entry that is not the current track is set to
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (allowQueueing && state == CacheItem.CacheState.QUEUED) {
                                boolean mayCache = item.isDownloadable() && ! item.trackType.isLiveStream();
                                if (mayCache) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!nowPlaying || ! thisIsNowPlaying) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This runs whether or not the cache service already holds the uri, so the
                        // current track's state is always set to STREAMING, PLAYING or PAUSED from
                        // the service; a stopped service leaves it unchanged.
                        if (nowPlaying && thisIsNowPlaying) {
                            if (owner.audioService.isPlaying()) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                owner.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                // Playlist without a cache service: nothing to update
                AudioCacheService service = owner.audioCacheService;
            }
            
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }
        
        @Override protected void onCancelled() {
        }
        
        /**
         * onStop cancels the task, so a late result after the activity stopped does not touch the
         * list.
         */
        @Override protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results of the PlaylistManager load and expand requests. LOADED and EXPANDED swap in
     * the manager's current playlist, NOT_LOADED falls back to expansion, and ERROR stops the
     * refresh spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced. Trace: no service gives
                // false; service with no playlist gives true; service with a playlist equal to
                // ours gives true; service with a different playlist gives false, so another
                // playlist's playback is not taken over.
                boolean needPlaylistForPlayer = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes are captured first and copied onto the new playlist, so
                // loading from disk keeps the user's shuffle and repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                    
                Playlist newPlaylist = Audio461178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only a loaded list is saved here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    
                    // needPlaylistForPlayer is true only when audioService was non-null, so this
                    // dereference holds.
                    if (needPlaylistForPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                // Blink the current time
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlaylistForPlayer = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                    
                Playlist newPlaylist = Audio461178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needPlaylistForPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                // The spinner stops even when the manager has no current playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not an enum constant.
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                        
                    default:
                        // No action
                        break;
                    }
                }
            }
        }
    }

    /**
     * Makes newPlaylist the service's playlist while keeping the service's current track. If the
     * service holds another list the method returns and leaves the service alone. If the service
     * holds no playlist, newPlaylist is handed over without repositioning.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Repositioning is skipped when the service holds the very object in the playlist
                // field; note it compares against that field, not against newPlaylist.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The playlist from the library is not in sync with the one from the
                    // player so need to reposition it
                    int currentPlayerIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Example: index 3 holds another track, so newPlaylist is searched for
                    // the current item, first by item and then by uri; if both give -1 the new
                    // list keeps its own index.
                    if (currentPlayerIndex == -1 || !(AudioItem.areSame(servicePlaylist.getItem(currentPlayerIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentPlayerIndex = newPlaylist.indexOf(item);
                            if (currentPlayerIndex == -1) {
                                currentPlayerIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentPlayerIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPlayerIndex)) {
                        newPlaylist.setCurrentIndex(currentPlayerIndex);
                    }
                }

                // The playback state is copied so rows drawn from the new list show the same state
                // the service reports.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Make sure audio service has the current playlist
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives SetRingtoneService outcomes; both branches take no action, so success or failure is
     * not shown by this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so another list's playback does not drive these controls.
            if (! isPlayingOurPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                
                // PlaybackState.valueOf throws for a missing or unknown name, so the STATE extra
                // must carry an enum constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                case Paused:
                    updatePlayPauseButtons(false);

                    // Blink the current time
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                    
                case Playing:
                    // updatePlayerControls reloads duration and position and restarts the
                    // once-a-second progress loop.
                    updatePlayerControls();

                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;
                    
                case Preparing:
                    if (audioService != null) {
                        // Preparing sets the new title right away and zeroes the bar, since no
                        // position is known yet.
                        String newTitle = audioService.getNowPlayingText();
                        setTrackTitle(newTitle);
                    }

                    updatePlayPauseButtons(true);
                    resetTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    String s = "0:00";
                    setCurrentTimeText(s);
                    break;

                case Stopped: {
                    if (seekBar == null) {
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    String timeText = "0:00";
                    setCurrentTimeText(timeText);

                    updatePlayPauseButtons(false);
                    resetTitleBlink();

                    // Clear the title text if it isn't already "no current track"
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    }
                    break;

                default:
                    // No other actions
                    break;
                }
                
                // The list is redrawn after any state change so the row highlighting follows the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlayerControls or the Stopped branch
                // has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    
                    String s = TimeFormatter.formatTime(seekPosition);
                    setCurrentTimeText(s);
                }
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, when the service is stopped and the
                // current title is something else, the title is blanked instead, matching the
                // Stopped handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                // A service error message takes the title slot; a broadcast without a message
                // changes nothing.
                String title = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Ignores every intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives tag results for non-stream tracks and either shows dialog 2 or closes the progress
     * dialog on failure. It keeps the item so the dialog title and description come from the
     * playlist entry and the rest from the tags.
     */
    private class TrackInfoListener implements com.mivorio.dev717264.app887920.TrackInfoListener
    {
        AudioItem item;
        
        TrackInfoListener(AudioItem item) {
            this.item = item;
        }
        
        // Null means the tags could not be read.
        @Override public void onTrackInfo(final TrackInfo info) {
            if (info == null) {
                handleError(null);
            }
            else {
                // The task and pending item are cleared before the dialog swap, so a rotation
                // after this point does not start the fetch again.
                currentTask = null;
                pendingItem = null;
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
                // Tag-based info has no stream status, so the stream section is emptied and
                // hidden.
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(2);
            }
        }

        /**
         * Closes the progress dialog through mainHandler so it runs on the main thread whatever
         * thread calls it; the message is not shown.
         */
        public void handleError(final String message) {
            currentTask = null;
            pendingItem = null;
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Used for live streams. The task state is cleared at once, and the swap from the progress
     * dialog to the info dialog is posted to the main thread. isNewBadHtml's result is not used
     * here.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingItem = null;
        
        if (mainHandler != null) {
            // Can't modify the dialog until onCreateDialog and onPrepareDialog have been
            // processed, so everything happens on the main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stream section is built only for real stream info; the shared emptyStreamInfo instance
     * is recognised by identity. Example: item title "R" and song "S" give "R", a blank line, then
     * "S". The section lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String trackShoutcastInfo = "";

        if (info != null && info != TrackInfo2.emptyStreamInfo()) {
            String separator = System.getProperty("line.separator");
            
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            
            // A non-zero status shows the online text, zero shows offline.
            trackShoutcastInfo =
                    getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcastInfo += separator + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            trackShoutcastInfo += separator + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            trackShoutcastInfo += separator + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            trackShoutcastInfo += separator + getString(R.string.metadata_bitrate,
                    info.bitrate); 
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = trackShoutcastInfo;
        // Streams carry no tag data here, so artist, album and year are emptied and their sections
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Bridges MetadataFetchTask results for a stream item into showTrackInfo, keeping the item so
     * the dialog can show its title and description.
     */
    private class MetadataFetchListener implements MetadataFetchTask.LoadCallback {
        AudioItem item;

        MetadataFetchListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Any loaded result, including the empty stream info, replaces the progress dialog with
         * the info dialog.
         */
        @Override public void onLoaded(TrackInfo2 info) {
            showTrackInfo(item, info);
        }

        // onLoaded follows with TrackInfo2.emptyStreamInfo(), which shows the dialog.
        @Override public void onError(final String message, int code) {
            // Remember the url so its status page isn't requested again
            lastBadHtml = item.uri;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built, and -1 marks the header.
        final int trackIndex = item.getItemId();
        
        if (trackIndex == -1) {
            // Header
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
        // Groups 1 to 3 first need the write-settings permission: with it the storage permission
        // step runs, without it the system settings screen is opened and onActivityResult resumes
        // the request.
        case 1:
            {
                if (! ringtoneAllowed) {
                    break;
                }
                
                // Need to ask for permission if we don't have it
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, trackIndex);
                }
                else {
                    requestWriteSettingsAndSet(1, trackIndex);
                }
            }
            break;
            
        case 2:
            {
                if (! notificationAllowed) {
                    break;
                }

                // Need to ask for permission if we don't have it
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, trackIndex);
                }
                else {
                    requestWriteSettingsAndSet(2, trackIndex);
                }
            }
            break;
            
        case 3:
            {
                if (! alarmAllowed) {
                    break;
                }

                // Need to ask for permission if we don't have it
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, trackIndex);
                }
                else {
                    requestWriteSettingsAndSet(3, trackIndex);
                }
            }
            break;

        case 4:
            {
                if (! shareAllowed) {
                    break;
                }

                // Share builds the text from the selected track, falling back to "listening to"
                // plus the app title when that text is empty; a missing item or playlist shows a
                // toast and sends nothing.
                String trackTitle = null;
                Intent intent = null;
                
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        trackTitle = buildNowPlayingText(selectedItem);
                        
                        if (trackTitle.length() == 0) {
                            trackTitle = getString(R.string.listening_to,
                                    FallbackTitle.getTitle(this, appNameId));
                        }
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Track info: the item is parked in pendingItem and dialog 3 is shown, whose
        // onPrepareDialog starts the fetch.
        case 6:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            break;
            
        // Download then play. A PendingIntent that plays this index from this playlist is built,
        // with a nested PendingIntent that reloads the playlist file, and handed to the cache
        // service so it can start playback when the download completes. Live streams and tracks
        // that cannot be downloaded are skipped.
        case 11:
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && ! item2.trackType.isLiveStream()) {
                        // Request codes come from IdGenerator so these PendingIntents are not
                        // matched with existing ones, since flags are 0.
                        int requestId = IdGenerator.nextId();
                        int cacheRequestId = requestId;

                        Playlist thisPlaylist = playlist;
                        String uri = item2.uri;
                        String title = item2.title;
                        int startIndex = trackIndex;
                        PendingIntent playRequest = null;
                        Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461178_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
                        }

                        String playlistFilename = "Audio461178_playlist.json";
                        Intent loadRequest = Audio461178_PlaylistManager.createLoadIntent(this,
                                playlistFilename);
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadRequest, 0));
                        playRequest = PendingIntent.getService(this, cacheRequestId, intent, 0);
                        if (playRequest != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through startService with the uri, autoplay flag and play
                            // intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, playRequest);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", playRequest);
                                startService(cacheIntent);
                            }
                    
                            String type = getEventName();
                            String label = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Download only, same eligibility rules and the same direct or startService route as
        // above, with autoplay off.
        case 12:
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && ! item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
        
        case 13:
            {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
            }
            break;

        // Delete the cached file, directly or through a startService request when the cache
        // service is not bound.
        case 19:
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item2.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;

        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is playing; otherwise the choice is consumed with no effect.
        case 16:
            {
                // pause current item
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = samePlaylist && playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        
                        Intent playService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playService);
                    }
                }
            }
            break;

        case 17:
            {
                // stop current item
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = samePlaylist && playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent playService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playService);
                    }
                }
            }
            break;

        // Both play choices start the chosen track through playTrack.
        case 15:
        case 14:
            {
                playTrack(trackIndex);

                String type = getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

        // Resets the saved progress of a track to 0. For the track now playing it also seeks the
        // service to 0; for any other track it needs the cache service. The list is redrawn only
        // when something changed.
        case 18:
            {
                // reset cache priority of the item
                boolean priorityChanged = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = samePlaylist && playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(trackIndex);
                            audioCacheService.setProgress(uri, 0);
                        }
                        priorityChanged = true;
                    }
                    else if (audioCacheService != null) {
                        String uri = playlist.getItemUri(trackIndex);
                        audioCacheService.setProgress(uri, 0);
                        priorityChanged = true;
                    }
                }

                if (priorityChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        default:
            // Never mind
            return super.onContextItemSelected(item);
        }

        // Every group handled above reports the event consumed, even when its preconditions
        // failed.
        return true;
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when asked for and the service plays this playlist;
        // exactly one of the two buttons ends up visible whenever both exist.
        showPause = showPause && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file of that name in the
     * service's cache directory; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getCacheDirectory(), s).exists();
    }

    /**
     * True for any non-null uri other than the last one whose status page failed; null gives
     * false.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    private void savePlaylist() {
        // The save intent carries only a file name, so the playlist is parked in the manager's
        // static slot before the service starts.
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.action.SAVE",
                null, this, Audio461178_PlaylistManager.class);
        
        String playlistFilename = "Audio461178_playlist.json";
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio461178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    private void resetTitleBlink() {
        // Needs both the timer and the time view; the time is left visible after stopping.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio461178.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isTelephonyAvailable() {
        // Defaults to true when no TelephonyManager is returned; otherwise a phone type of NONE
        // means no telephony.
        boolean telephonyAvailable = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            telephonyAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return telephonyAvailable;
    }

    /**
     * Takes the SetRingtoneService types 1, 2 and 4, not the menu groups; any other value,
     * including group 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int descrId = 0;

        switch (type) {
        case 1:
            descrId = R.string.ringtone;
            break;
        case 2:
            descrId = R.string.notification_sound;
            break;
        case 4:
            descrId = R.string.alarm_sound;
            break;
        default:
            throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }

        return getString(descrId);
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is
     * remembered in refreshSpinning and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void restoreListPosition() {
        // Uses the activity-private preferences file, separate from getPrefs; the default index 0
        // scrolls to the top.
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
            // The first completely visible row is saved, or 0 when none is completely visible.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    
                    if (playlist != null) {
                        // Playback state and current index are stored beside the scroll position;
                        // commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared file holding the repeat and shuffle modes, separate from the list position stored
        // by getPreferences.
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is OFF's name, so a mode comes back whenever the preferences object
            // exists; valueOf throws if an unknown name was stored.
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        
        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern with SEQUENTIAL as the default.
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        
        return mode;
    }

    /**
     * Order: saved preference, then the playlist's mode, then the service's, then OFF. Since the
     * saved lookup returns a mode whenever preferences exist, the fallbacks apply only when
     * getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Pushes the mode to the service, the playlist, the indicator and the preferences, then shows
     * the message when there is one.
     */
    private void setRepeatMode(RepeatMode mode, String userMessage) {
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
        
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local playlist; switching back to SEQUENTIAL does
            // not restore the order here.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only when hasSameOrder reports an order different
            // from ours, or when we have no playlist.
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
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
        
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in
            // primaryColor, ALL_TRACKS the plain icon tinted last with primaryColor, which is the
            // filter that stays applied.
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE only changes the tint and keeps whatever drawable the button already has.
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // A pinned share item with the share icon is shown when shareInMenu is set; otherwise the
        // item is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // Refresh is offered only for expandable playlists, and a spin requested earlier starts
        // now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }    

    /**
     * True only with a service and a playlist whose content matches the service's playlist.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call, since onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = audioService != null && isPlayingOurPlaylist();
            if (enabled) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when none is set: titleView null (playTrack
                    // clears it for this purpose), no status text yet, or the no_track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        
                        String s = TimeFormatter.formatTime(seekPosition);
                        setCurrentTimeText(s);
                    }
                    else {
                        seekBar.setProgress(0);
                        
                        String s = "0:00";
                        setCurrentTimeText(s);
                    }
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        String s = TimeFormatter.formatTime(trackLength);
                        setTotalTimeText(s);
                    }
                    else {
                        String s = "0:00";
                        setTotalTimeText(s);
                    }
                    
                    // Restarts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; user drags seek the service only while it
                // plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String s = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(s);
                        }
                    }
                
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                boolean showPause = audioService.isPlaying();
                updatePlayPauseButtons(showPause);
            }
            else {
                // Disabled state: bar zeroed, play button shown, both times "0:00", title
                // no_track, blink stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                String s = "0:00";
                setCurrentTimeText(s);

                s = "0:00";
                setTotalTimeText(s);

                s = getString(R.string.no_track);
                setTrackTitle(s);
                
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays for files, titles,
     * descriptions and track types, and to save it afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio461178_PlaylistManager.class);
        
        // An empty playlist with folder, modes and owner class is parked in the manager's static
        // slot as the base for the expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461178/playlist_8";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461178_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461178_track_files);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461178_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461178_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461178_track_types);
        
        String filename = "Audio461178_playlist.json";
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }

    /**
     * The local index moves first so the list highlights the track even when no service is bound.
     * Playback starts only with both an adapter item and a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter must already be set on recyclerView; the index is not range-checked here.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service is given this playlist, with retries reset and auto-resume off, before
            // the play intent names the index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updatePlayerControls rewrite the title for the new
            // track.
            titleView = null;

            // When not yet bound, the same play intent is used to bind; otherwise the controls are
            // refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Stores the pending request, then asks the user before opening the system screen for this
     * package's write-settings permission with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsAndSet(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Requires ACTION_MANAGE_WRITE_SETTINGS
                            Intent manageMode = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.mivorio.dev717264.app887920");
                            manageMode.setData(uri);
                            startActivityForResult(manageMode, 50);
                            break;

                        default:
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String s) {
        // The three view setters look their view up lazily and ignore the text when it is not in
        // the layout.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is kept even when the view is missing, so later comparisons and the saved
        // state still see it.
        statusText = s;
        
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void showConfirmDialog(String message,
        final DialogInterface.OnClickListener yesClicked, DialogInterface.OnCancelListener cancelled) {
        // Both buttons share the one click listener and are told apart by the which argument;
        // callers treat anything but BUTTON_POSITIVE as a refusal.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesClicked)
            .setNegativeButton(android.R.string.cancel, yesClicked)
            .setOnCancelListener(cancelled)
            .create()
            .show();
    }

    private void applyThemeColors(int swatchBody) {
        // -1 means no swatch: primaryColor comes from the foreground color for the toolbar theme's
        // background, and stays unchanged if that theme attribute does not resolve.
        if (swatchBody == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, theme));
            }
        }
        else {
            primaryColor = swatchBody;
        }

        // Secondary color defaults to the primary color
        secondaryColor = primaryColor;

        // The secondary color is derived from the toolbar theme's background and the primary
        // color, and stays equal to primaryColor when no theme resolves.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int defaultSecondary = ThemeUtils.getThemeBackgroundColor(this, theme);
            secondaryColor = ThemeUtils.getSecondaryColor(defaultSecondary, primaryColor);
        }

        // Recolor everything
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone (type 1) is wanted; each failure shows a toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            
            return;
        }

        if (!isTelephonyAvailable() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461178_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED || playlist == null) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * maxAge is handed to the manager as the accepted age of the saved file; onCreate passes 0
     * when track info was showing. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.action.LOAD",
                null, this, Audio461178_PlaylistManager.class);
        
        String playlistFilename = "Audio461178_playlist.json";
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", playlistFilename);
        
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The permission is checked again with
        // canWriteSettings and resultCode is not consulted; when granted, the pending request
        // continues to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // navHelper is static, so all instances share one helper.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static MivorioActivity.ThemeHelper navHelper = new MivorioActivity.ThemeHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated before any button lookup, since play, pause, seek bar and
        // indicators live in that layout.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461178_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Look for play/pause & set listeners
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
        
        // Look for prev/next & set listeners
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Look for shuffle & set listener
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Look for repeat & set listener
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed to exist in the layout; there is no null check before
        // setHasFixedSize.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = FallbackTitle.getTitleId(this);
        }

        boolean wasShowingTrackInfo = false;
        // A saved pendingItem counts as track info showing, because a fetch was interrupted by the
        // restart.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            trackInfoShowing = showingTrackInfo;
            
            // The keys read here must match those written in onSaveInstanceState.
            String validBadHtml = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = validBadHtml;
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        
        // When the manager is already loading, no second request is made; the broadcast will
        // deliver the playlist, and the spinner is restored if an expansion is running.
        if (!Audio461178_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461178_track_types,
                    R.array.Audio461178_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload regardless of age when track info was showing
                long maxAge = trackInfoShowing || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that does not need the manager is built at once from the resource
                // arrays and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461178/playlist_8";
                expander = expander.addTracks(this,
                        R.array.Audio461178_track_files,
                        R.array.Audio461178_track_titles,
                        R.array.Audio461178_track_descriptions,
                        R.array.Audio461178_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461178_track_types,
                        R.array.Audio461178_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio461178_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // removeDialog is used for dialog 3 everywhere, so each showDialog(3) creates it again and
        // onPrepareDialog starts a new fetch.
        Dialog dialog = null;

        switch (id) {
        case 3:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task and drops the pending item;
            // with no task the dialog just closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        
                        removeDialog(3);
                    }
                }
            });
        }
        break;
        
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = (View)inflater.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    trackInfoShowing = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    trackInfoShowing = false;
                }
            });
            
            dialog = builder.create();
        }
        break;
        
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Dialog 2 is filled only while trackInfoShowing is set. Each section shows its
            // heading, divider and text when its string is non-empty and hides all three
            // otherwise; a missing title shows the no-title text.
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    textView.setText(s);
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                        // Restore the scroll position once the view has been laid out
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
            break;
            
        case 3:
        {
            // Dialog 3 starts the fetch here. Live streams query the status page unless their uri
            // is the last one that failed, in which case the empty stream info is shown directly;
            // other items read tags through a task matching their source.
            AudioItem item = pendingItem;
            
            if (item != null) {
                boolean isStream = item.trackType.isLiveStream();
                if (isStream) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchListener(item));
                        currentTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        TrackInfo2 info = TrackInfo2.emptyStreamInfo();
                        showTrackInfo(item, info);
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener(item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        currentTask = task;
                        
                        String path = item.uri;
                        // Asset paths are prefixed with a non-empty playlist folder. Example:
                        // folder "F" and uri "a.mp3" open "F/a.mp3".
                        if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                            path = playlist.folder + "/" + path;
                        }
                        
                        AssetManager assetManager = getAssets();
                        try {
                            AssetFileDescriptor fd = assetManager.openFd(path);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset items read their tags from the uri.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Could happen like this if there is a rotation or some such while getting things
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
        break;

        default:
            // Never mind
            break;
        }
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and later
     * just swaps its playlist; the saved scroll position is restored either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            // Adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461178));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Initiate the playback if we can
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist. Example: paused on this same playlist, nothing
                // starts, keeping the user's paused place.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed whether or not playback started.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnLoad) {
                    return;
                }
                // If stopped (or paused, only if a different playlist) then go to the beginning and play
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            
            autoPlayOnLoad = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not reach the dialogs after this
        // point.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // The list position is saved on every pause, which also covers rotation.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The audio service is bound with the START action unless a bind exists or is pending;
        // onServiceConnected then completes the setup.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once through LocalBroadcastManager, so only broadcasts sent
        // inside this app arrive; onStop unregisters them and sets the fields to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Runs before the bind completes; with no service yet the controls show the disabled
        // no_track state until onServiceConnected refreshes them.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio461178_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it runs only when a bind exists or was requested.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        resetTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        // Refresh saves the scroll position first, then rebuilds the playlist through the manager.
        case R.id.refresh:
            {
                saveListPosition();
                
                expandPlaylist();

                String type = getEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
            }
            break;

        // The shuffle choices leave handled false, so super also sees them after the mode is set.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat choices act only when a playlist exists; otherwise super gets the item.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        // With a prepared service the text is built from its now-playing text, unless that is
        // no_track, plus the current item's shareable uri. Otherwise the local playlist's current
        // item is used. Empty text falls back to the app title.
        case R.id.share:
            String text = "";

            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to,
                            trackTitle);
                }

                // Include the current track url along with the title
                AudioItem selectedItem = audioService.getCurrentItem();
                if (selectedItem != null && selectedItem.hasShareableUri()) {
                    // Add a space only if there was already text added
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += selectedItem.uri;
                }
            }

            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            
            if (text.length() == 0) {
                text = getString(R.string.listening_to, FallbackTitle.getTitle(this, appNameId));
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }

        // Let super have a chance if we didn't specifically handle it, so that it can do default actions
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The checked entry of each submenu is set from the current mode on every menu
                // preparation.
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = getRepeatMode();
                
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Request codes are the menu groups passed by setAsSoundWithPermission and map to types 1,
        // 2 and 4; a refusal or empty result starts nothing.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, 1);
            }
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, 2);
            }
            break;
            
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, 4);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after any result, including codes handed to super.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyColor) {
        // -1 means no background color, leaving the controls background unchanged; the body color
        // goes to applyThemeColors, where -1 means derive from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Music controls
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(bodyColor);
    }

    @Override
    public void onClick(View item) {
        if (item != null) {
            int id = item.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and starts at its current index, or 0
                // without a playlist; unlike playTrack it leaves auto-resume unchanged.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String type = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist it moves tracks; otherwise only the
                // local index moves and the list is redrawn, without starting playback.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(
                            AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is written and onCreate reads the default 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
