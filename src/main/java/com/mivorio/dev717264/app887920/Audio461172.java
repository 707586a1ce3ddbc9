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
 * Listens to clicks on the control bar buttons and receives the item click and item context-menu
 * callbacks of PlaylistAdapter; refreshList creates that adapter and passes this activity in as
 * both listeners.
 */
public class Audio461172 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStart sets this to true as soon as it asks to bind, before onServiceConnected arrives.
     * onStop therefore unbinds cacheConnection whenever a bind was requested, even if the
     * connection never completed.
     */
    private boolean cacheBound;
    /**
     * Null while unregistered. onStart creates and registers a receiver only when its field is
     * null, and onStop unregisters it and nulls the field, so each registration is matched by
     * exactly one unregistration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static helper shared by all instances; its isReachable result, with the "material" argument,
     * is what isParentReachable returns.
     */
    private static MivorioActivity.ThemeHelper napActivity = new MivorioActivity.ThemeHelper();
    /**
     * URI of the last live stream whose metadata fetch reported error code -3 or -1. isNewBadHtml
     * compares track URIs against it so that such a stream skips the network fetch, and it is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved. onCreate fills it from FallbackTitle.getTitleId, and the share
     * actions later pass it to FallbackTitle.getTitle when no track text could be built.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position, kept while a
     * rationale dialog, the permission prompt or the system settings screen is open. -1 in both
     * means nothing is pending, and every exit path resets both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    /**
     * Playlist shown in the list. It is built in onCreate for non-expandable playlists and is
     * otherwise replaced when the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED. It can
     * be null until then, so most callers test it first.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reconciles cache records with the playlist in the background. It is started on every
     * cache-service connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, with its text replaced before each show, so repeated
     * shuffle or repeat taps reuse one Toast object.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, the title and the time texts, and for active shuffle or
     * repeat indicators. controlColor tints inactive indicators. applyThemeColors recomputes both.
     */
    private int accentColor = -536870913;
    private int controlColor = -536870913;
    /**
     * serviceBinding is true from the bindService call until onStop, and serviceBound only after
     * onServiceConnected. onStart checks both flags so the audio service is not bound twice while
     * a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These gate the ringtone, notification, alarm and share context entries and their handlers.
     * Each starts true and nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the local
     * TrackInfoListener, read by onPrepareDialog, and saved in onSaveInstanceState so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible; its OK and cancel listeners clear it. If
     * it is true when onCreate runs, an expandable playlist is loaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so after recreation the
     * restored progress dialog's onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    private int toolbarColor;
    /**
     * Result of Playlist.isExpandable for this activity's type and file arrays. When true, the
     * playlist goes through the manager service (load, expand, save) and the refresh menu action
     * is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, a service connection or refreshList starts track 0
     * and then clears it. onCreate clears it on every creation.
     */
    private boolean refreshPending;
    private boolean activityPaused;
    /**
     * Decides in onCreateOptionsMenu whether share is forced into the toolbar or removed from the
     * menu.
     */
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when there is no menu yet or no refresh
     * action is needed. Expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is saved across recreation and set in
     * onCreate for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before refreshMenuItem existed;
     * onCreateOptionsMenu replays the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private static final String EVENT_TYPE = "Audio";
    /**
     * Flipped on every blink tick: when true the tick shows the elapsed time and when false it
     * hides it, so the time alternates while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity. Fetch callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private TrackInfoLoader pendingCacheTask;
    /**
     * These view references are looked up lazily and some are dropped in onStop, so the setters
     * always look them up again when they are null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether to pull the title from the service or blank it,
     * and it is saved across recreation.
     */
    private String statusText;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. Whichever of the service
     * connection or refreshList gets to play it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The service object comes from the binder's serviceReference. mergeAndDelete on
        // audio_cache.dat runs before setCacheFile switches to this activity's own file, and only
        // then is PlaylistCacheTask started, because the task reads audioCacheService and needs it
        // set.
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCacheFile("Audio461172_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio461172.this;
            cacheTask.execute();
        }

        // Called on an unexpected disconnect; only the flags are cleared, and audioCacheService
        // keeps its old reference.
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            pendingCacheTask = null;
        }

    };
    /**
     * The runnable that BlinkTimer runs while playback of this playlist is paused. Each run flips
     * currentTimeView between visible and invisible. stopBlink halts the timer and leaves the view
     * visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once the audio service is bound. It redraws the control bar and restarts blinking
        // if this playlist is paused, then reconciles playlists. If the service holds a non-empty
        // playlist that isSamePlaylist matches, the activity adopts the service's instance. If the
        // service holds none or an empty one, it is given the activity's playlist. If it holds a
        // different non-empty playlist, it is left alone. Finally a pending autoPlayTrack, or
        // failing that refreshPending, starts playback, and the indicators are redrawn.
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Adopting the service's own instance means index and state changes made by
                    // the service are the ones the adapter displays.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter ia = recyclerView.getAdapter();
                        if (ia != null) {
                            ((PlaylistAdapter) ia).setPlaylist(pl);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes the activity's; the
                    // retry count and auto-resume are reset in the same way as before every play
                    // request.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack takes precedence: when it is set, it plays and refreshPending is
                // cleared without starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn after the playlists are settled, because getShuffleMode and
            // getRepeatMode may fall back to playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }

    };
    /**
     * Polls the service and reposts itself every 1000 ms only while isPlaying is true, so the
     * chain ends on its own once playback stops. A position of -1 shows "0:00" instead of a
     * formatted time. It returns early when the service or the seek bar is missing, for example
     * after onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int i = audioService.getCurrentPosition();
            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.formatTime(i));
            } else {
                seekBar.setProgress(i);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Lowercases the literal type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Converts the sound type codes used by setAsSound, 1, 2 and 4, into user-facing labels. Any
     * other value throws IllegalArgumentException, which is why the context-menu code 3 is turned
     * into 4 before it gets here.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Compares the state against "mounted", the value of Environment.MEDIA_MOUNTED, so a read-only
     * or removed volume counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Builds the share text as the listening_to string around the track details. For example,
     * title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". A remote track then
     * has a space and its URI appended. With no title, the URI alone is used. A null item gives
     * an empty string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String nowPlaying = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Only non-empty parts are joined with ", ". For example, title "Intro" with an
                // empty artist, album "Live" and year "1999" gives "Intro (Live, 1999)", and a
                // title with none of the three is used alone, without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                if (audioitem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioitem.uri;
                }
            } else {
                String url = audioitem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioitem.uri;
                }
            }
        }
        // An empty result is returned as "" rather than formatted, so callers can detect it and
        // substitute the app-title fallback.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * From API 23, WRITE_SETTINGS is a special per-app grant checked with
     * Settings.System.canWrite. Earlier releases grant it with the install, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device without a voice radio. The result hides the ringtone context
     * entry and rejects ringtone requests in setAsSound.
     */
    private boolean hasTelephony() {
        boolean retval = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                retval = true;
            }
        } else {
            // If we can't get telephony status, assume it's present.
            retval = true;
        }
        return retval;
    }

    /**
     * OFF shows the plain repeat icon in controlColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with accentColor. The view is looked up on each call
     * and may be absent, so nothing happens without it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imagebutton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            switch (repeatMode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imagebutton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in controlColor. SHUFFLE only changes the tint to
     * accentColor and keeps whatever drawable is already there.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shuffleMode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so even without a title view later code and
     * onSaveInstanceState see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up only when the cached reference is null; that reference is also what the
     * blink runnable and stopBlink toggle.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Validates the request and hands the track to SetRingtoneService together with the playlist
     * folder and the type code (1, 2 or 4). Checks run in this order: external storage mounted,
     * playlist present, index valid with an item, not a live stream, and for type 1 telephony
     * present. Each failure shows a long toast and returns without starting the service.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioitem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioitem = playlist.getItem(position);
                }
                if (audioitem != null) {
                    // Live streams are refused with a message that names the requested sound type.
                    if (audioitem.trackType.isLiveStream()) {
                        String soundName = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, soundName, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone, type 1, needs telephony; notification and alarm sounds go
                    // ahead on devices without phone service.
                    if (! hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            String soundName = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, soundName, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Stores the code and position first, so the rationale buttons and onRequestPermissionsResult
     * can act on them later. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at
     * once: code 3 becomes type 4, codes 1 and 2 pass through, and the pair is cleared. Otherwise
     * it returns with the pair still set while the request is pending.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial that did not block further prompts. The explanation is
            // then shown, and the system prompt opens only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest, which equals
                                    // requestCode here, so the result arrives under codes 1–3 in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio461172.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Negative or any other button abandons the request, so a
                                    // later result or settings return finds nothing pending.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionResult = -1;
                                    break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }

        // Maps the menu code to the sound type: 1 → 1, 2 → 2, 3 → 4. Any other code sets nothing
        // but still clears the pending pair below.
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Handles the storage prompt's answer. Codes 1–3 set the sound for the position saved in
     * pendingPermissionResult, using types 1, 2 and 4, but only if the first result is GRANTED. An
     * empty grant array, which the platform delivers when the prompt is interrupted, is treated as
     * a denial. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to the superclass, so a stale position is
        // never reused.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The return lands in
     * onActivityResult under SETTINGS_PERMISSION_REQUEST_CODE, which then continues to the storage
     * check with the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package: URI opens the settings screen directly on this
                                    // app's own entry rather than on the list of all apps.
                                    intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                                    Audio461172.this.startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside tap reaches only the cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes position current in the playlist and looks up the row item through the adapter. Only
     * when both that item and audioService exist does it give the service this playlist and start
     * the play action with TRACK_INDEX. It then binds if not yet bound, or redraws the controls at
     * once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate, so this method must not run before it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            AudioItem i = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
            if (i != null) {
                item = i;
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The action and the target class both come from the bound service instance, so
                // the intent reaches the same service class that is bound.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Says only that the service's playlist matches this one according to isSamePlaylist, not that
     * audio is actually playing. It is false whenever either object is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing;
        if (audioService == null ||
                playlist == null) {
            playing = false;
        } else if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself is handed over through the
     * static setCurrentPlaylist, which is called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.action.SAVE", null, this, Audio461172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461172_playlist.json");
        Audio461172_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a LOAD of the saved JSON file with sinceMillisecs passed as MAX_AGE_MILLISECS. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long sinceMillisecs) {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.action.LOAD", null, this, Audio461172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461172_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", sinceMillisecs);
        startService(intent);
    }

    /**
     * Private preferences file shared by the shuffle and repeat getters and setters. It is
     * separate from the activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name with SEQUENTIAL as the default, so the result is null only when
     * no preferences object is returned. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Same as loadSavedShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, service and SEQUENTIAL fallbacks are reached only
     * when getPrefs yields null, because a present preferences object always produces a mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same precedence as getShuffleMode, ending in OFF.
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
     * Inflates the control bar, wires the buttons, sets up the list and restores dialog, title and
     * refresh state from the bundle. It then obtains the playlist in one of three ways: load it
     * through the manager, build it from resources, or wait for a manager operation already
     * running. It ends by recording the display rotation and applying theme colors with -1, which
     * means derive the accent from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461172_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields for updatePlayPauseButtons. The other four
        // buttons only need their listener, so one local variable is reused for all of them.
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

        ImageButton stop = (ImageButton) findViewById(R.id.prev);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        stop = (ImageButton) findViewById(R.id.next);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        stop = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        stop = (ImageButton) findViewById(R.id.indicator_repeat);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        // The list is assumed to exist in audio_main. Later code such as playTrackAt calls
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = FallbackTitle.getTitleId(this);
        }

        boolean loadMetadata = false;

        // Everything the previous instance wrote in onSaveInstanceState is read back here rather
        // than in onRestoreInstanceState, because the playlist decision below depends on it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending before recreation forces a fresh load, with a maximum age
            // of 0, in the same way as a visible info dialog.
            if (pendingTrackItem != null) {
                loadMetadata = true;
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
        }

        // Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
        // so rotating the screen does not restart playback.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Any earlier request to auto-start track 0 is dropped on every creation.
        refreshPending = false;

        // If the manager is idle, the playlist is obtained now. If it is already loading, its
        // result will arrive as a broadcast, so only the refresh flag and, while expanding, the
        // progress animation are set.
        if (! Audio461172_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461172_track_types,
                    R.array.Audio461172_track_files
                    );
            if (playlistExpandable) {
                needRefreshAction = true;
                long loadThreshold;
                // A visible or pending info dialog asks for a maximum age of 0. Otherwise 24 × 60
                // × 60 × 1000 = 86,400,000 ms is allowed.
                if (showingTrackInfo || loadMetadata) {
                    loadThreshold = 0;
                } else {
                    loadThreshold = 24 * 60 * 60 * 1000L; // 24 hrs
                }
                loadPlaylist(loadThreshold);
            } else {
                // Non-expandable playlist: it is built synchronously from the four resource arrays
                // under the folder Audio461172/playlist_2, carries the saved shuffle and repeat
                // modes, and is shown immediately by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461172/playlist_2";
                expander = expander.addTracks(this,
                        R.array.Audio461172_track_files,
                        R.array.Audio461172_track_titles,
                        R.array.Audio461172_track_descriptions,
                        R.array.Audio461172_track_types
                        );
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode =  getShuffleMode();
                Playlist.RepeatMode repeatMode =  getRepeatMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = repeatMode;
                // Records this activity's class name on the playlist.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the saved expandability and refresh flags are kept; they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461172_track_types,
                        R.array.Audio461172_track_files
                        );
                needRefreshAction = playlistExpandable;
            }
            if (Audio461172_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A content ad is requested into contentAdLayout now, and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Rotation is read from the default display of the window service.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Run after the control bar is inflated, since it tints views found by id;
        // onToolbarSwatchReady runs it again later with palette colors.
        applyThemeColors(-1);
    }

    /**
     * Re-requests the content ad into the same layout when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Empty override without a super call, so the superclass's user-leave handling does not run
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Builds the two managed dialogs. The platform calls this once per id and keeps the dialog
     * until removeDialog, while onPrepareDialog runs on every show. That is why the progress
     * dialog is removed after each fetch: it forces a fresh build next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // Info dialog with a custom view. OK or cancel clears showingTrackInfo, so
            // onSaveInstanceState stops saving it as open.
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                    }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                    }).create();
                }
                break;

            // Indeterminate progress shown during a fetch. Cancelling it cancels the task, clears
            // the pending track and removes the dialog, and does so only while a task exists.
            case DIALOG_GET_TRACK_INFO:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                    });
                }
                break;
        }
        return dialog;
    }


    /**
     * Finishing step for live-stream metadata. It clears the fetch state and posts the dialog
     * changes through handler. A null TrackInfo2, or the exact object returned by emptyStreamInfo,
     * gives only the track title and no stream section. Otherwise a non-empty song title is added
     * after two line separators, for example "Radio", separator, separator, "Hit", and the status,
     * listener, peak, max and bitrate lines form the stream text.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 streamInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        String shoutcast;
                        // The comparison with emptyStreamInfo() is by reference, so only that very
                        // object counts as empty.
                        if (streamInfo == null || streamInfo == TrackInfo2.emptyStreamInfo()) {
                            shoutcast = "";
                            trackInfoTitle = track.title;
                        } else {
                            String layoutSeparator = System.getProperty("line.separator");
                            String trackTitle = "";
                            if (streamInfo.getSongTitle().length() > 0) {
                                trackTitle = trackTitle + streamInfo.getSongTitle();
                            }
                            if (trackTitle.length() > 0) {
                                trackTitle = track.title + layoutSeparator + layoutSeparator + trackTitle;
                            } else {
                                trackTitle = track.title;
                            }
                            trackInfoTitle = trackTitle;
                            String status;
                            // A non-zero status is shown as online. The listener and bitrate
                            // lines follow, each separated by the platform line separator.
                            if (streamInfo.status != 0) {
                                status = getString(R.string.metadata_status_online);
                            } else {
                                status = getString(R.string.metadata_status_offline);
                            }
                            shoutcast = status + layoutSeparator +
                                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + layoutSeparator +
                                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + layoutSeparator +
                                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + layoutSeparator +
                                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        }
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewBadHtml(track.uri);
                    }
                }
            );
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. With lastBadHtml null, every
     * non-null URI counts as new, and a URI equal to the stored failure returns false.
     */
    private boolean isNewBadHtml(String mCurrentUrl) {
        boolean retval = false;
        if (mCurrentUrl != null && ! mCurrentUrl.equals(lastBadHtml)) {
            retval = true;
        }
        return retval;
    }

    /**
     * On every show, DIALOG_TRACK_INFO copies the stored fields into the view, while
     * DIALOG_GET_TRACK_INFO starts the fetch for pendingTrackItem. Because the fetch starts here
     * rather than at the request, a progress dialog restored after recreation restarts it from the
     * saved pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless the dialog is meant to be open and its view has been
            // inflated.
            if (! showingTrackInfo || trackInfoView == null) {
                return;
            }
            // An empty or missing title shows the track_has_no_title text instead of a blank line.
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }
            // Each section (artist, album, year, stream status, description) follows the same
            // rule: a non-empty value shows heading, divider and text, and an empty value hides
            // all three with GONE so no space is left.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Scrolling is posted so that it happens after the new text is laid out;
                    // ScrollView clamps scrollTo to the current content height, so an earlier call
                    // could not reach the saved offset.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                            new Runnable() {
                                public void run() {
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
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Read once into a final local so the callbacks below keep this track even if
            // pendingTrackItem changes.
            final AudioItem track = pendingTrackItem;
            if (track == null) {
                // No track is pending, so the dialog is removed through a posted call that runs
                // after this show finishes, rather than during it.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    );
                }
            } else {
                // Live streams go to MetadataFetchTask, unless their URI is the remembered
                // failure, in which case empty info is shown at once without a network call.
                if (track.trackType.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;
                        // onLoaded routes to showTrackInfo. onError records the URI, so the next
                        // request for the same stream takes the isNewBadHtml shortcut.
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            public void onLoaded(TrackInfo2 streamInfo) {
                                showTrackInfo(track, streamInfo);
                            }

                            public void onError(String uri, int code) {
                                // Only codes -3 and -1 keep the URI; other error codes are ignored.
                                if ((code == -3) || (code == -1)) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { track.uri });
                    } else {
                        showTrackInfo(track, TrackInfo2.emptyStreamInfo());
                    }
                } else {
                    // Files and assets read tags through a TrackInfoListener. A null result gives
                    // empty artist, album and year, and the stream section stays empty.
                    pendingTrackItem = track;
                    TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo tags) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = track.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened as file descriptors relative to the playlist folder. For
                    // example, uri "a.mp3" with folder "Audio461172/playlist_2" opens
                    // "Audio461172/playlist_2/a.mp3", and an empty or missing folder uses the uri
                    // alone.
                    if (track.isAsset()) {
                        String assetFilename;
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;
                        try {
                            assetFilename = track.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && ! "".equals(audioFolder)) {
                                assetFilename = audioFolder + "/" + assetFilename;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // Any other non-asset track reads its info from the URI through
                        // StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            }
        }
    }

    /**
     * Binds the audio and cache services if needed, registers the three local receivers, re-reads
     * the player type and redraws the controls, so this method and onStop form the bound window.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio bind uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set before the connection arrives so that onStop pairs this bind with an
        // unbind.
        if (! cacheBound) {
            bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // One receiver for the five playback broadcasts. Its handler ignores all of them unless
        // this activity's playlist is the one the service holds.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        // Receives the two SetRingtoneService outcomes.
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        // Receives manager replies for load, no load, save, expansion and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }

        // Draws the controls from whatever service state exists now. If the bind is still pending,
        // onServiceConnected redraws again.
        refreshPlaybackUi();
    }

    /**
     * Rebuilds the control bar from the service. With no service, or another playlist playing, the
     * seek bar is disabled at 0, both times read "0:00", the title reads no_track, blinking stops
     * and the list is redrawn. Otherwise the seek bar is enabled, sized and positioned from the
     * prepared service, progress polling restarts while playing, and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        // Looked up again every time, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player. Before that the seek
                // bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only if there is no cached view, no
                    // text yet, or the text is still no_track, so a message such as an error title
                    // is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 resets the bar and shows "0:00"; otherwise, for example,
                    // 83,000 ms is formatted by TimeFormatter for the elapsed label.
                    int i = audioService.getCurrentPosition();
                    String timeString;
                    if (i != -1) {
                        seekBar.setProgress(i);
                        timeString = TimeFormatter.formatTime(i);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    i = audioService.getDuration();
                    if (i != -1) {
                        timeString = TimeFormatter.formatTime(i);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    // Starts the once-per-second progress polling only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each redraw, so only one listener is ever attached.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        // Only user drags seek. Programmatic setProgress calls arrive with
                        // fromUser false and are ignored, so progress polling does not feed back
                        // into seeks. The label follows the drag even when another playlist is
                        // playing.
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (! fromUser || audioService == null) {
                                return;
                            }
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }

                        public void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekbar) {
                        }

                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and this
     * activity's playlist is the service's; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist;
        if (isPlaying && isPlayingThisPlaylist()) {
            playingThisPlaylist = true;
        } else {
            playingThisPlaylist = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only expandable playlists are refreshed after returning. An EXPANDED status triggers a new
     * expansion, and a SAVED status or a missing playlist reloads the saved file with a 24-hour
     * maximum age.
     */
    @Override
    protected void onRestart() {
        // Everything below runs only for expandable playlists; the manager's stored status decides
        // between expansion and reload.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461172_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                loadPlaylist(24 * 60 * 60 * 1000L); // 24 hrs
            }
        }
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound, all three receivers are
     * unregistered, and cached views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio461172_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled with interruption, so its loop stops at the next isCancelled check and
        // onPostExecute skips the list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // An outstanding bind request is also unbound, because bindService has already registered
        // the connection even if it has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Pairs with the flag set in onStart, whether or not the connection arrived.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Nulling seekBar ends progressRunnable at its next run, and the setters look their views
        // up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopBlink();
        stopRefreshAnimation();
    }

    /**
     * Only the return from the write-settings screen is handled. Whether the grant now holds is
     * decided by canWriteSettings, not by resultCode. If it holds and a pair is pending, the flow
     * continues into the storage check; otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If the refresh item exists, its action view is expanded now. If not, startProgressWhenReady
     * is set so that onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            progress = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = progress;
    }

    /**
     * Collapses the refresh action view if it exists and cancels any animation waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the time view has been looked up. Stopping the timer alone could leave the
     * time hidden mid-blink, so the view is made visible explicitly.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Kept apart from the storage request codes 1–3, which arrive through
     * onRequestPermissionsResult rather than onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Share is either forced into the toolbar with its icon or removed. The refresh item survives
     * only when needRefreshAction is set, and any animation requested before the menu existed is
     * started once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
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
        // Storing the item lets start and stopRefreshAnimation expand or collapse it later;
        // removing it leaves the field null so those calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }


    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * current modes. Any mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mruSubmenu = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode mode;
        if (mruSubmenu != null) {
            SubMenu submenu = mruSubmenu.getSubMenu();
            if (submenu != null) {
                mode = getShuffleMode();
                MenuItem item = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mruSubmenu = menu.findItem(R.id.repeat_mode);
        if (mruSubmenu != null) {
            SubMenu submenu = mruSubmenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                MenuItem item = null;
                // Any value outside the three known modes checks repeat_mode_off, the same as OFF.
                switch (repeatMode) {
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                 }
                 item = submenu.findItem(itemId);
                 if (item != null) {
                     item.setChecked(true);
                 }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles toolbar actions and returns true for those it handles. Shuffle items and repeat
     * items chosen without a playlist are not marked handled and are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;

        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The current scroll position is saved first; expansion ends in refreshList, whose
                // restoreListPosition scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds the share text. If the service is prepared, it uses the service's now-playing
            // text, unless that is no_track, and appends the current item's URI when it can be
            // shared. Without a prepared service, it describes the playlist's current item. If
            // both give nothing, it falls back to the app title. The text is sent as text/plain
            // with ACTION_SEND.
            case R.id.share:
                String nowPlayingText = "";
                // The service branch does not check isPlayingThisPlaylist, so the text can
                // describe a track from another playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentTrack.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, and the text then stays empty
                    // for the fallback.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem itemAtIndex = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(itemAtIndex);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop needs a bound service; without one, the item is still reported as handled and
            // nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // Repeat changes need a playlist; without one the item is not handled here.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    switch (menuitem.getItemId()) {
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_off:
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode;
                if (menuitem.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, null);
                break;
        }

        // Items not fully handled here go to the superclass.
        if (! handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist. It then persists the mode under PLAYLIST_MODE, redraws the indicator and
     * optionally shows a toast. Returning to SEQUENTIAL only sets the mode field and leaves the
     * order to the Playlist class.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String justShowMe) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if there is no activity playlist or
                // hasSameOrder reports that its order differs. A service list already in the
                // freshly shuffled activity order keeps that order.
                if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (justShowMe != null && justShowMe.length() > 0) {
            showToast(justShowMe);
        }
    }

    /**
     * Pushes the mode to the service through its setter and onto the activity's playlist, persists
     * it under REPEAT_MODE, redraws the indicator and shows justShowMe when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String justShowMe) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (justShowMe != null && justShowMe.length() > 0) {
            showToast(justShowMe);
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // The group id selects the action; the item id carries the track position.
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean handled = false;
        // onCreateItemContextMenu stores the row position in the item id. An id of -1 means no
        // position, and the whole event goes to the superclass.
        int position = menuitem.getItemId();
        if (position != -1) {
            handled = true;
            Intent intent;
            switch (menuitem.getGroupId()) {
                // Groups 14 and 15 both start the chosen track, as a row tap does.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when this playlist is the service's and the chosen row is its
                // current track; a pause on any other row is ignored but still reported as
                // handled.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Same rule as pause, sending the stop action instead.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart. For the current track of this playlist, the player seeks to 0 and the
                // cache service's stored progress is reset. For any other row, only the stored
                // progress is reset. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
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
                        RecyclerView.Adapter adapter;
                        if (changed) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Shares the chosen row's text from buildNowPlayingText, falling back to the app
                // title; a missing playlist or item shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem displayedTrack = playlist.getItem(position);
                            if (displayedTrack != null) {
                                String currentText = buildNowPlayingText(displayedTrack);
                                if (currentText.length() == 0) {
                                    currentText = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);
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

                // Download and then play. Only downloadable, non-live tracks qualify. A PLAY
                // intent for AudioService carrying the index, player type 0, playlist id, manager
                // prefix and title is wrapped in a PendingIntent. So is a manager load intent for
                // the saved file, which rides along as PLAYLIST_LOAD_INTENT. The cache service
                // gets the play PendingIntent to fire after downloading.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && ! track.trackType.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same by
                            // the platform, so each one gets a fresh IdGenerator id as its request
                            // code to avoid reusing an earlier one.
                            int queueNotificationId = IdGenerator.nextId();
                            String trackTitle = track.title;
                            intent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461172_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && ! trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio461172_PlaylistManager.createLoadIntent(this, "Audio461172_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent pending = PendingIntent.getService(this, queueNotificationId, intent, 0);
                            if (pending != null) {
                                // Without a bound cache service, the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null,
                                            Audio461172.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, with the same eligibility rules as group 11; the unbound fallback
                // sends AUTOPLAY false and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && ! track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null,
                                        Audio461172.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service and has no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Deletes the cached download, through the bound service or, if none, a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null,
                                        Audio461172.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // The three sound groups first require write-settings access and then the storage
                // permission. Each stage may pause in a dialog and resume through onActivityResult
                // or onRequestPermissionsResult with the same code and position.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuitem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }


    /**
     * Group id selects the action and item id carries the row position, as onContextItemSelected
     * expects. Only valid positions get entries, the info entry needs an actual item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    menu.setHeaderTitle(audioitem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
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
    }

    /**
     * Tells the superclass not to apply its custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * A row tap plays that track; negative positions, which the adapter may report for rows no
     * longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Control bar buttons. Play, pause and stop need a bound service. Prev and next go through the
     * service when this playlist is the service's, and otherwise only move the local playlist's
     * index and redraw the list. The two indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                default:
                    return;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        // Play resumes at the playlist's current index, or 0 without a playlist,
                        // and hands the service this playlist first.
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        final Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    break;

                case R.id.prev:
                    // isPlayingThisPlaylist is true only with a non-null service, so audioService
                    // is safe to use inside this branch.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    // Nothing is playing from this list, so only the highlighted index moves;
                    // playback is not started.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(Audio461172.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(Audio461172.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Flips between SEQUENTIAL and SHUFFLE based on the current mode and shows the
                // matching toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; an
                // unknown mode does nothing.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String toastMessage;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, toastMessage);
                            return;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, toastMessage);
                            return;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, toastMessage);
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Stores, in the activity's own getPreferences file, the first fully visible row (0 when none
     * is fully visible) and, with a playlist, its playback state name and current index. It writes
     * only when the layout manager exists.
     */
    private void saveListPosition() {
        int top = 0;

        if (layoutManager != null) {
            top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", top);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist. The template playlist carries only the folder,
     * modes and owner, with no addTracks call, and is handed over statically. The track arrays
     * travel as resource ids in the intent, and SAVE_AFTER_EXPANDING asks for a save.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status then stops the progress animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461172_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461172/playlist_2";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();
        Audio461172_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461172_track_files);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461172_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461172_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461172_track_types);
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461172_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners, or
     * swaps the new playlist into the existing one. It then restores the scroll position. With a
     * bound service, a pending autoPlayTrack, or else refreshPending, starts playback only if the
     * service is stopped, or paused on another playlist, so a session of this list already in
     * progress is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter audiolistadapter;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio461172));
        } else {
            audiolistadapter = recyclerView.getAdapter();
            if (audiolistadapter != null) {
                ((PlaylistAdapter) audiolistadapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed even when playback is skipped, so a later refresh will not
            // start it.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // Same start rule as autoPlayTrack, but always from track 0.
                boolean isCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on the
     * track it is playing. If the service holds a different playlist, it is left untouched. With
     * no service list, the new one is simply installed. Callers assign the playlist field before
     * calling, so the isSameObject test compares against the new list itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                if (! serviceList.isSameObject(playlist)) {
                    if (! serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item at that index is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first with indexOf and then by URI. For example, if the service's
                    // index is 3 but its current item now sits at 5 in the new list, the new
                    // list's index becomes 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 ||
                            ! AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // Fall back to matching by URI.
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A result of -1 fails isValidIndex, so the new list keeps whatever current
                    // index it had.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state onto the new list, so the rows show the same playing
                // or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so a freshly loaded list is always
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461172_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the literal "material".
     */
    @Override
    protected boolean isParentReachable() {
        return napActivity.isReachable(this, "material");
    }


    /**
     * Saves what onCreate reads back: the pending fetch, the remembered failing stream, dialog
     * contents and visibility, refresh flags, expandability and title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing. Otherwise no value is
        // written, and onCreate restores 0 through getInt's default.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate, so only the default view-state restore runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a later refreshList can scroll back to it.
        saveListPosition();
        activityPaused = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives palette colors for the toolbar. A primary of -1 leaves the control bar background
     * unchanged, and the accent is passed on to applyThemeColors, where -1 means derive it from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int colorPrimary, final int colorAccent) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout playControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    /**
     * With -1, accentColor becomes the foreground color for the toolbar theme's background;
     * otherwise it is the given accent. If no toolbar_theme attribute resolves, accentColor keeps
     * its previous value and controlColor equals it. Play, pause, prev, next, the title and both
     * times use accentColor, and the indicators use controlColor until their update methods retint
     * them.
     */
    private void applyThemeColors(int matchColorAccent) {
        int toolbarTheme;
        int toolbarThemeBackground;

        if (matchColorAccent == -1) {
            if ((toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
                toolbarThemeBackground = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                accentColor = ThemeUtils.getForegroundColor(toolbarThemeBackground);
            }
        } else {
            accentColor = matchColorAccent;
        }
        controlColor = accentColor;
        // When the theme resolves, controlColor becomes a secondary color derived from the
        // background and accentColor, which separates inactive indicators from active ones.
        if ((toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            toolbarThemeBackground = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            controlColor = ThemeUtils.getSecondaryColor(toolbarThemeBackground, accentColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        imageview = (ImageView)findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView)findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
    }

    /**
     * Unbinding already happened in onStop. This cancels any running fetch and clears the pending
     * track and service reference so no late callback acts on a dead activity.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the control bar. Every broadcast is dropped unless this
     * activity's playlist is the service's. Playback states update the buttons, blinking, seek bar
     * and title, and then redraw the list. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                // The sender must include a valid state name; a missing or unknown STATE makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // A new track is loading: its title is shown, pause is offered, blinking stops
                    // and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A full redraw picks up the duration and restarts progress polling for the
                    // new track.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Pause starts the blinking elapsed time, which stops again on Playing,
                    // Preparing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again. The
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, which show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }
            // Empty text becomes no_track. Non-empty text is replaced by "" when the service is
            // stopped and the title shows something other than no_track, so a stopped player does
            // not bring back the old track name.
            if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(intentAction)) {
                return;
            }
            // The message is shown as the title only when present; an ERROR broadcast without one
            // leaves the title as it is.
            if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                return;
            }
            if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(intentAction)) {
                return;
            }
        }
    }

    /**
     * Applies manager replies. LOADED and EXPANDED install the manager's current playlist, reapply
     * the saved modes, sync it with the service, redraw the list and indicators, and, if the
     * service had none or a matching list, hand it over. LOADED also re-saves the list and redraws
     * playback state. NOT_LOADED starts an expansion. ERROR_EXPANDING and EXPANDED stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String playlistManagerAction = intent.getAction();
            // needUpdate is worked out against the old playlist field, before it is replaced
            // below.
            boolean needUpdate = false;
            if ("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistManagerAction)) {
                if (audioService == null) {
                    needUpdate = false;
                } else {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.isSamePlaylist(playlist)) {
                        needUpdate = true;
                    } else {
                        needUpdate = false;
                    }
                }
                // Modes are read before the new list is installed, so the saved preference
                // overrides whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio461172_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs after the field is assigned, which the sync method relies on for
                    // its same-object test.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load rewrites the file with the modes just applied.
                    savePlaylist();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session of this list resumes blinking once the new list is in
                    // place.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistManagerAction)) {
                // No saved file could be used, so the list is rebuilt by expansion and the result
                // returns here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistManagerAction)) {
                // Same handover rule as PLAYLIST_LOADED, but without re-saving, because the
                // expansion request asked the manager to save.
                if (audioService == null) {
                    needUpdate = false;
                } else {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.isSamePlaylist(playlist)) {
                        needUpdate = true;
                    } else {
                        needUpdate = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio461172_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the animation even if no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistManagerAction)) {
            } else if ("com.mivorio.dev717264.app887920.Audio461172.PlaylistManager.broadcast.ERROR".equals(playlistManagerAction)) {
                // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING causes an action, which is stopping the refresh animation.
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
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
     * Reconciles the cache service's records with the files on disk and with current playback,
     * returning true when any record changed so onPostExecute can redraw the list. It reads
     * activity's fields directly, so activity must be assigned before execute, as cacheConnection
     * does. Cancellation is checked once per track.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio461172 activity;

        protected void onCancelled() {
        }

        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean retval = false;
            int trackIndex;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When isAvailable is false, every downloaded record is treated as missing its
                // file and marked not downloaded; allowQueue gates restarting queued downloads.
                boolean allowCache = NetworkState.isAvailable();
                boolean allowQueue = NetworkState.isDownloadAllowed();
                // With a bound audio service, downloads are checked and play states are also
                // corrected; the else branch below does only the file checks.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    AudioItem playingTrack;
                    if (isPlayingThisPlaylist) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, isPlayingThisPlaylist is false, so the
                        // playing-state step below is skipped for every track.
                        playingTrack = AudioItem.empty();
                    }
                    int trackCount = currentPlaylist.size();
                    for (trackIndex = 0; trackIndex < trackCount && ! isCancelled(); trackIndex++) {
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            CacheItem cacheItem;
                            boolean sameTrack = track.isSameAs(playingTrack);
                            // Only tracks that already have a cache record are checked for files
                            // and stale states; any track can still receive a play state below.
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file name is empty, or whose
                                // file is absent from the cache directory, loses its downloaded
                                // flag.
                                if (cacheItem.downloaded) {
                                    boolean audioFileReachable;
                                    if (! allowCache || activity.audioCacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        audioFileReachable = false;
                                    } else {
                                        File f = new File(
                                            activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        audioFileReachable = f.exists();
                                    }
                                    if (! audioFileReachable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        retval = true;
                                    }
                                } else {
                                    // A record whose flag is off but whose state says DOWNLOADED
                                    // is corrected whichever way the file check goes: the flag is
                                    // set when the file exists, and otherwise the state goes back
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean audioFileReachable;
                                        if (! allowCache || activity.audioCacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                            audioFileReachable = false;
                                        } else {
                                            File f = new File(
                                                activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            audioFileReachable = f.exists();
                                        }
                                        if (audioFileReachable) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        retval = true;
                                    }
                                }
                                CacheItem.CacheState playlistTrackState = cacheItem.state;
                                // A QUEUED record has its download requested again while downloads
                                // are allowed, for downloadable non-live tracks only.
                                if (allowQueue && playlistTrackState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && ! track.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (playlistTrackState == CacheItem.CacheState.PLAYING ||
                                            playlistTrackState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // one now playing from this list becomes STOPPED.
                                    if (! isPlayingThisPlaylist || ! sameTrack) {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                        retval = true;
                                    }
                                }
                            }
                            // The track now playing from this list is marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused. In any other service state
                            // its record is left as it is.
                            if (isPlayingThisPlaylist && sameTrack) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, cacheState);
                                retval = true;
                            }
                        }
                    }
                } else {
                    // No audio service bound: only the two file checks run, and no play states
                    // change.
                    int trackCount = currentPlaylist.size();
                    for (trackIndex = 0; trackIndex < trackCount && ! isCancelled(); trackIndex++) {
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean audioFileReachable;
                                    if (! allowCache || activity.audioCacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        audioFileReachable = false;
                                    } else {
                                        File f = new File(
                                            activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        audioFileReachable = f.exists();
                                    }
                                    if (! audioFileReachable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        retval = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean audioFileReachable;
                                        if (! allowCache || activity.audioCacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                            audioFileReachable = false;
                                        } else {
                                            File f = new File(
                                                activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            audioFileReachable = f.exists();
                                        }
                                        if (audioFileReachable) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        retval = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return retval;
        }

        /**
         * Runs on the main thread with the Boolean returned by doInBackground, and redraws the
         * list only when a record changed and the task was not cancelled.
         */
        protected void onPostExecute(Object data) {
            Boolean saveCacheStatus = (Boolean) data;
            if (! isCancelled()) {
                if (saveCacheStatus) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


}
