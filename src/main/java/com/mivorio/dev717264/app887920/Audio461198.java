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
 * An activity that plays multiple audio tracks
 */
public class Audio461198 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * The toast that is currently being displayed
     */
    private Toast toast = null;
    // the current play/pause button color for the current theme
    private int primaryColor = 0xDFFFFFFF;
    // the shuffle/repeat indicator color for the current theme
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; it stays null until the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;

    /**
     * True once playbackConnection has connected; onServiceDisconnected clears it but keeps the
     * audioService reference.
     */
    private boolean serviceBound = false;
    /**
     * True between a bindService call and its connection, so onStart does not bind twice while a
     * bind is in flight, and onStop still unbinds a connection that has not arrived yet.
     */
    private boolean bindPending = false;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and their handlers; nothing in this class changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays and is shown as an
     * action.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Background color of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Seekbar to show playback position and allow seeking
     */
    private SeekBar seekBar = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether a title may be overwritten, and it is saved in
     * the instance state.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Next visibility the blink runnable applies to the current-time label; it flips on each tick.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by refreshPlaylistView or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources describe a playlist that the manager service must expand;
     * restored from the saved state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When true, track 0 is played once both the playlist and the service are available; each
     * consumer resets it to false.
     */
    private boolean needsAutoPlay;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Keeps the refresh item in the options menu; it is only set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean startProgressWhenReady;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the contents of dialog 2; they are filled before showDialog(2) and
     * round-trip through the saved instance state so the dialog shows the same text after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as a Parcelable, and while it is set
     * onCreate passes 0 instead of one day as the playlist load age.
     */
    AudioItem pendingItem;
    /**
     * Running track info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -3 or -1; it is written
     * from the fetch callback, hence volatile, and makes later requests for that uri skip the
     * fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Title id from FallbackTitle, looked up once in onCreate and used for the share text when no
     * track label exists.
     */
    int themeId = -1;
    /**
     * A ringtone request kept across permission round trips: the type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and both fields are -1 when no request is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the "listening to" text for a track: the title followed by artist, album and year
     * in parentheses, with the uri appended for items that share it, or the uri alone when the
     * track has no title
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)",
        // followed by " " and the uri when the item's uri is shareable. A null item gives an
        // empty string.
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                // Only items with a title get the uri appended; untitled items already fall back
                // to the uri below.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the label is just the uri; a null or empty uri leaves the label
                // empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty label stays empty instead of being wrapped in the listening_to format, so
        // callers can detect it and substitute the fallback title.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    private void ensureStoragePermission(int type, int itemIndex) {
        // The pending values are stored before any dialog or request so that the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can all reach them.
        pendingType = type;
        pendingItemIndex = itemIndex;
        // permission needed
        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio461198.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    // The shared click listener also gets the negative button,
                                    // which lands here and drops the request.
                                    default: {
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: request straight away, again using the type as the request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the ringtone service starts at once. A type outside 1 to 3
            // starts nothing, but the pending values are still cleared below.
            switch (type) {
                case 1: {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }


    private void loadPlaylist(final long maxAgeMillisecs) {
        // Asks the playlist manager to load the playlist saved in the JSON file, passing the
        // maximum age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent plIntent = new Intent("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.LOAD", null, this, Audio461198_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461198_playlist.json");
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(plIntent);
    }

    /**
     * Shows the track information dialog
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the fetch state first means a later onSaveInstanceState no longer records a
        // fetch in progress.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The callback may arrive off the UI path, so the dialog swap is posted: progress
            // dialog 3 is removed and info dialog 2 is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String shoutcastInfo;
                    String description;
                    // The reference comparison treats the shared emptyStreamInfo value as having
                    // no metadata, which gives a title-only dialog.
                    if (info != null && info != TrackInfo2.emptyStreamInfo()) {
                        description = info.getSongTitle();
                        // A non-empty song title is appended after a blank line; for example title
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        trackInfoTitle = description.length() > 0 ? (item.title + newLine + newLine + description) : item.title;
                        // Builds the stream block one line each: online or offline (status 0 means
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode for the playlist and audio service
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The local playlist is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode flag.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from the local one, so
        // when both are the same object, already shuffled above, it is not shuffled a second time.
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcList.hasSameOrder(playlist) : true)) {
                svcList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads first;
        // commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates the shuffle indicator UI
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL
        // resets the drawable and uses the dimmer secondary color.
        ImageButton final_shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (final_shuffle_indicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL: {
                    final_shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                    color = primaryColor;
                    break;
                // Any other value gets the sequential look and returns before the shared tint
                // below.
                default:
                    final_shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    final_shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            final_shuffle_indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode for the playlist and audio service
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is updated first so the track that is playing follows the new mode, then the
        // local copy, the indicator and the REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates the repeat indicator UI
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
        // the primary color and ALL_TRACKS the plain icon in the primary color; the SRC_IN filter
        // at the end sets the final tint.
        ImageView final_repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (final_repeat_indicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    final_repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    final_repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    final_repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final_repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    final_repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final_repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            final_repeat_indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a simple confirmation dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the play/pause buttons based on playback state and whether
     * the current playlist is active in the audio service
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown only when the service is playing this activity's playlist;
        // playback of another playlist leaves the play button visible.
        boolean playingPl = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the uri is not the last one that returned a bad html response
     */
    private boolean isNewBadHtml(String uri) {
        // True for a non-null uri that differs from lastBadHtml; a null uri gives false, so the
        // caller skips the fetch and shows empty stream info.
        return uri != null ? !uri.equals(lastBadHtml) : false;
    }

    /**
     * Updates the current time text
     */
    private void setCurrentTimeText(final String text) {
        // The view is looked up lazily and cached, so this also works before or after the controls
        // are inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Request the WriteSystemSettings permission
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        // Before the storage step, changing system sounds needs the WRITE_SETTINGS grant, which is
        // given on a system settings screen rather than through a runtime dialog.
        this.pendingType = type;
        pendingItemIndex = itemIndex;
        // WRITE_SETTINGS permission needed
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };
        String request = getString(R.string.write_settings_permission_request);
        showConfirmDialog(request, clickListener, cancelListener);
    }

    /**
     * Displays a toast message
     */
    private void showToast(String msg) {
        // One Toast instance is created lazily with empty text and reused, so each call only
        // replaces its text and shows it again.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Updates the colors based on the specified color or an automatic one
     */
    private void applyToolbarColors(int _primaryColor) {
        // -1 asks for the color from the toolbar theme; because -1 is also opaque white, white
        // itself cannot be passed explicitly. Without a toolbar theme, primaryColor keeps its
        // previous value, initially 0xDFFFFFFF.
        if (_primaryColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                _primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                primaryColor = _primaryColor;
            }
        } else {
            primaryColor = _primaryColor;
        }
        // secondaryColor is primary color if not overridden
        secondaryColor = primaryColor;
        // The secondary color comes from the same toolbar theme, derived from the primary color;
        // without a theme it equals the primary color.
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels take the primary color; the
        // shuffle and repeat indicators take the secondary color.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * Starts the SetRingtoneService to set the Alarm, Notification, or Ringtone for the specified track
     */
    private void startSetRingtoneService(final int index, final int type) {
        // Checks run in order, external storage, playlist, valid index, item, not a live stream,
        // and phone service for ringtones; each failure shows a long toast and starts nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types, which are the only values passed here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot use a ringtone, but notification and alarm
                    // sounds are still allowed.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder for locating it and the sound
                    // type; it reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the total time text
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing the specified track
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            // The local current index moves first, even when no service is bound to start
            // playback.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is read through the adapter, so this needs refreshPlaylistView to have set one;
        // without an adapter nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service receives this playlist with its retry counter reset and auto resume off
            // before the play action is sent with the track index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // start playing the specified track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the connection has dropped, the service is bound again with the play intent and
            // the UI waits for onServiceConnected; otherwise the UI refreshes at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the track title text
     */
    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is missing so the text can be restored and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases the analytics activity type and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the ringtone type friendly name
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException.
        int nameRes = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameRes);
    }

    /**
     * Expands the current playlist (if expandable)
     */
    private void expandPlaylist() {
        // The manager receives an empty placeholder playlist with this activity's folder, modes
        // and owner class, followed by the resource ids of the track arrays to expand.
        Intent plIntent = new Intent("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461198_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461198/playlist_23";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist tempPl = expander.build();
        Audio461198_PlaylistManager.setCurrentPlaylist(tempPl);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461198_track_files);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461198_track_titles);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461198_track_descriptions);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461198_track_types);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461198_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        // The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshAction();
    }

    /**
     * Updates the activity with the new or current playlist
     */
    private void refreshPlaylistView() {
        // Before onCreate has found the list there is nothing to update.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then only handed the new playlist, so the list keeps its
        // layout manager and scroll state.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461198);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied after each playlist swap.
        restoreListPosition();
        // Auto play waits until both the playlist and the service exist; until then the pending
        // track survives for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only takes over a service that is stopped, or paused on a different
                // playlist. A track that is already playing is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves needsAutoPlay untouched.
                if (!needsAutoPlay) {
                    return;
                }
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * The mode preferences live in a named file separate from the activity's own preferences file,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", Context.MODE_PRIVATE);
    }

    private final static String REPEAT_MODE = "REPEAT_MODE", PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Gets the audio activity's repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a value whenever preferences exist, with OFF as the default,
        // so the playlist and service fallbacks apply only if no preferences object is returned; a
        // stored name that matches no enum value makes valueOf throw.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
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
     * Gets the audio activity's shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved mode, with SEQUENTIAL as the default, wins over
        // the playlist and the service.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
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
     * Gets the saved repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The string is the enum name written by setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Gets the saved shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The string is the enum name written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Restores the saved list position
     */
    private void restoreListPosition() {
        // Reads "listIndex" from the activity-private preferences written by saveListPosition;
        // when nothing is saved it scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current list position
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Whether the loaded playlist is the current one in the service
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound, before a playlist exists, or when the service holds
        // a different playlist; most controls use it to choose between driving the service and
        // only moving the local index.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Determines whether we can write system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Gets whether this device has phone service
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Shows the refresh progress, or remembers to show it once the refresh menu item exists
     */
    private void showRefreshAction() {
        // The menu may not be created yet; the flag makes onCreateOptionsMenu expand the item once
        // it exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Hides the refresh action
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the UI with the latest track, duration, and current position
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While unbound or showing another playlist, the controls reset to no track and the
            // list is redrawn so row states match.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only from a prepared player; before that only the
            // progress is reset.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or it reads
                // no_track, so text from NOW_PLAYING_TEXT_CHANGED broadcasts is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeString;
                // A position of -1 means unknown and shows as 0 at 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                int totalTime = audioService.getDuration();
                timeString = totalTime != -1 ? TimeFormatter.formatTime(totalTime) : "0:00";
                setTotalTimeText(timeString);
                // progressUpdater is scheduled one second ahead only while playing; it reschedules
                // itself until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each refresh; it captures no state of its own.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this playlist;
                    // otherwise the time label still follows the thumb.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // update current time
                        String timeString = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(timeString);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist() {
        // The playlist is published through the manager's static setter before the service starts,
        // since the intent carries only the file name; the PLAYLIST_SAVED broadcast brings no
        // action here.
        Intent plIntent = new Intent("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.action.SAVE", null, this, Audio461198_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461198_playlist.json");
        Audio461198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);

    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        /* Called when the connection with the service is established */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // UI refresh runs before the playlist handover so the controls show the service's
            // state straight away.
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist starts the blinking time label, as a Paused
                // broadcast would.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // An empty service gets the local playlist; when the service already holds the
                // same playlist, its instance replaces the local one so both share the current
                // index and state, and the adapter switches to it. A different playlist is left in
                // place.
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }
                // start playing the specified track
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }
            // Indicators are updated here because the mode fallbacks may read the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /* Called when the connection with the service disconnects unexpectedly */
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connects to the cache service, points it at this activity's cache file and then starts the
     * sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /* Called when the connection with the service is established */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file name is merged and deleted before switching to the
            // per-activity file, so the sync task reads entries from the right file.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheFile("Audio461198_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio461198.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinks the current time text while playback is paused
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar time
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The service or seek bar may be gone after onStop or onDestroy, which ends the loop.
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
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Checks whether the parent activity is reachable.
     */
    private static MivorioActivity.ThemeHelper reachabilityChecker = new MivorioActivity.ThemeHelper();
    private static boolean enabled = true;

    /**
     * Gets whether the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * This is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The toolbar is desired
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return analytics activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return analytics activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461198_activity_title);
    }

    /**
     * The custom window color is not handled by this activity
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fetches the parent class names array resource and returns it
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461198_activity_title);
        // create deferred play/stop/pause controls button
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated view without an explicit id
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The list has to exist in the layout, as it is used without a null check; fixed size lets
        // the RecyclerView skip re-measuring when item content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = FallbackTitle.getTitleId(this);
        }
        // A track info fetch that was running when the state was saved means the playlist is
        // reloaded with age 0 instead of one day.
        boolean startLoading = true;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startLoading = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once so the label does not flash no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Populate List
        needsAutoPlay = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, while a plain one is built now from the four track resource arrays and shown
        // directly.
        if (!Audio461198_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461198_track_types,
                    R.array.Audio461198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; a restored info dialog or pending fetch passes 0
                // instead.
                long maxAge = 86400000; // max age before refresh is required
                if (showingTrackInfo || !startLoading) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461198/playlist_23";
                expander = expander.addTracks(this,
                        R.array.Audio461198_track_files,
                        R.array.Audio461198_track_titles,
                        R.array.Audio461198_track_descriptions,
                        R.array.Audio461198_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so only a fresh start recomputes the flags; after
            // recreation they come from the bundle. An expansion in progress shows the refresh
            // progress again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461198_track_types,
                        R.array.Audio461198_track_files);
            }
            if (Audio461198_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }
        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (mDisplay != null) {
            lastRotation = mDisplay.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyToolbarColors(-1);
    }


    /**
     * Binds the audio service and registers the broadcast receivers
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 0 binds the service with auto create; bindPending
        // blocks a second bind before the connection arrives.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBound takes bindService's result, so a failed bind is tried again on the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // resets the field, so every start registers fresh ones.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the reset, no-track state.
        updatePlaybackUi();
    }

    /**
     * Inflates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and any progress requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load reloads the content ad into the same layout used by onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and drops its item so nothing is restored or shown
        // later; the service binding itself is released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles option menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, wrapped in listening_to, plus
                // the current item's shareable uri; without a prepared service the local current
                // track's label is used, and the fallback title is the last resort.
                String streamInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        streamInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (streamInfo.length() > 0) {
                            streamInfo += " ";
                        }
                        streamInfo += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    streamInfo = buildTrackLabel(playlist.getCurrentItem());
                }
                if (streamInfo.length() == 0) {
                    streamInfo = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, streamInfo);
                startActivity(share);
                returnValue = true;
                break;
            }
            case R.id.stop:
                // Stop is sent to the service whatever playlist it holds.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                returnValue = true;
                break;
            // The shuffle items leave returnValue false, so the call also goes to the superclass.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the selection falls through to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;

            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so the list returns to the same
                // place afterwards.
                saveListPosition();
                expandPlaylist();
                String eventName = Audio461198.getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                returnValue = true;
                break;
            }
            default:
                returnValue = false;
                break;
        }
        return returnValue || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
        // fetched; this runs on each showDialog, so the fields are applied every time.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider line and text only when its field is non-empty; otherwise
                    // all three are GONE.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // must use post for scrollTo to work in text view within a scroll view
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restores the scroll offset saved by onSaveInstanceState,
                                        // or 0 for freshly loaded info.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Preparing the progress dialog starts the fetch for pendingItem; with no item the
                // dialog is removed again.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose uri last failed skips the network and shows empty
                        // stream info at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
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
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.emptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        // For files and assets the listener fills artist, album and year from the
                        // tag info; null info leaves them empty.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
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
                        // Asset tracks are read through a file descriptor for the asset named by
                        // the uri.
                        if (item.isAsset()) {
                            infoTask = new AssetTrackInfoTask(callback);
                            try {
                                String assetName = item.uri;
                                // Asset names are relative to the playlist folder; for example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty or
                                // null folder, or a null playlist, uses the uri as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                ((AssetTrackInfoTask) infoTask).execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title != null ? item.title : item.uri;
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-stream tracks are read from their uri by a StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The content view is inflated without a parent and kept so onPrepareDialog can
                // fill it; OK and cancel both clear showingTrackInfo, so the dialog is not saved
                // as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case 3:
                // An indeterminate progress dialog; cancelling it stops the fetch and removes the
                // dialog, so the next showDialog(3) creates it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu item matching the current mode: SEQUENTIAL checks the off
        // item, any other mode the on item.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkable;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkable = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkable = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any value without its own case check the repeat_mode_off item.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                }
                MenuItem checkable = subMenu.findItem(repeatId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles OnClick events
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands over this playlist and starts at its current index, or at 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    String eventName = Audio461198.getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track; otherwise
                // only the local index moves and the list redraws, without playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent svcIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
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
                // Same split as previous: the service advances, or only the local index moves with
                // the MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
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
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
     * Handles the playlist manager's broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles loaded and expanded playlists, reloads by expanding when loading fails, and
            // hides the refresh progress after an expansion error.
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old local copy, so the new copy must follow it into
                // the service.
                boolean playlistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the swap and applied to the new playlist, so a
                // loaded file cannot change the user's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempList = Audio461198_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciling first copies the service's current track and state into the new
                    // playlist before the list is redrawn.
                    reconcileWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loadable, the playlist is rebuilt by expanding it from the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except that no save is requested here.
                boolean playlistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempList = Audio461198_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcileWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887920.Audio461198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws on any other
                // string; only ERROR_EXPANDING causes an action.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches the playlist's current track and playback state to the service's playlist,
     * then hands the playlist to the service
     */
    private void reconcileWithService(Playlist currentPl) {
        if (audioService != null && currentPl != null) {
            Playlist audioPl = audioService.getPlaylist();
            if (audioPl != null) {
                Playlist.prepareComparison();
                // Callers pass the playlist field itself, so this compares the service's instance
                // with the local one; for a different instance of another playlist the method
                // returns without handing anything to the service.
                if (!audioPl.isSameObject(playlist)) {
                    if (!audioPl.isSamePlaylist(currentPl)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the item the
                    // service is playing; otherwise that item is searched in the local playlist,
                    // first as an item and then by uri, giving -1 when nothing is playing.
                    int index = audioPl.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = currentPl.indexOf(currentItem);
                            // Example: the service plays item "b.mp3" at index 4 while its
                            // playlist index says 3; the local playlist is searched and, if
                            // "b.mp3" sits at 4 there, 4 becomes its current index.
                            if (index == -1) {
                                index = currentPl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the local current track unchanged.
                    if (currentPl.isValidIndex(index)) {
                        currentPl.setCurrentIndex(index);
                    }
                }
                // The local playlist also takes over the service's playback state before being
                // handed to the service.
                currentPl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPl);
            audioService.retryCount = 0;
        }
    }

    /**
     * Based on the current track and play state, updates the activity's UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * When the broadcast is received, check if it represents the current playlist
         * if not, ignore it
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String message;
            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState curState = AudioService.PlaybackState.valueOf(audioState);
                switch (curState) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the progress to 0:00.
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
                    // A full refresh also restarts the progress runnable.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet; after resetting progress
                        // and buttons, a title other than no_track is cleared.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so the row showing the current track
                // updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is formatted by TimeFormatter for the
                    // label.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    message = TimeFormatter.formatTime(position);
                    setCurrentTimeText(message);
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // a stopped service clears the title unless it already shows no track
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the set ringtone service's results
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {

    }


    /**
     * Reloads or expands an expandable playlist when the activity restarts
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, while SAVED
        // or a missing playlist reloads with a one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461198_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * State is being restored
     */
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
        // Marks that a configuration change will retain the instance; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so the recreated activity knows one was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // known value is written with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Saves the playlist, unbinds the audio service and unregisters the receivers
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio461198_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync pass is cancelled because the cache binding it relies on is released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still pending, so a late connection does not arrive
        // after the stop.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and their fields reset so onStart registers new ones.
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
        // Cached views are dropped, blinking stops with the label visible, and the refresh
        // progress and its pending flag are cleared.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        hideRefreshAction();
    }

    /**
     * Colors the music controls once the toolbar swatch is known
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text color always goes to
        // applyToolbarColors, where -1 again means the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen; its result code is ignored and the grant is
        // checked again, so a grant moves on to the storage step with the saved type and index,
        // while a refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone types used by ensureStoragePermission; a denial starts
        // nothing, and the pending request is cleared for every code, including ones passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stops blinking the current time text
     */
    private void stopTitleBlink() {
        // The label is made visible again so blinking cannot leave it hidden; with no label found
        // nothing is stopped.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = Audio461198.getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // The group id encodes the action and the item id the row position, which
        // onContextItemSelected reads back; the info entry needs a non-null item, and the ringtone
        // entry needs phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 is not one of this screen's items and goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound type first needs the write-settings grant and then storage permission;
            // the type number travels with the request through both steps.
            case 1:
                // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // share track
                if (shareEnabled) {
                    // Share text is the track's label, or the fallback title when the label is
                    // empty.
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String nowPlaying = buildTrackLabel(trackItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                // The progress dialog's preparation starts the fetch for this item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Download-then-play applies only to downloadable tracks that are not live
                        // streams.
                        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Fresh request codes keep this PendingIntent and the load intent from
                            // matching earlier ones, since extras do not count when PendingIntents
                            // are compared.
                            int requestCode = IdGenerator.nextId();
                            Playlist managerPl = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                            // The play intent names the track, the playlist id, the manager's key
                            // prefix, an optional title and a PendingIntent that reloads the saved
                            // playlist.
                            if (managerPl != null) {
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", managerPl.id);
                            }
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461198_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
                            }
                            Intent plLoadIntent = Audio461198_PlaylistManager.createLoadIntent(this, "Audio461198_playlist.json");
                            intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), plLoadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service gets the play intent directly; otherwise
                                // the request is sent as a DOWNLOAD intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent svcIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(svcIntent);
                                }
                                String eventName = Audio461198.getAnalyticsEventName();
                                String activityName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Download only, with no autoplay; the same downloadable, not-live
                            // check applies.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                String eventName = Audio461198.getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                break;
            case 16:
                boolean canPlay = false;
                // pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only when the service holds this playlist's
                    // tracks and the position is its current one.
                    canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                }
                if (canPlay) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // stop
                canPlay = false;
                if (audioService != null && playlist != null) {
                    canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                }
                if (canPlay) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // reset the playback position to the start
                canPlay = false;
                boolean needsUpdate = false;
                if (audioService != null && playlist != null) {
                    canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Rewinding the current track seeks the service to 0 and resets its cached
                    // progress; for any other track only the cached progress is reset, which needs
                    // the cache service.
                    if (canPlay) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        needsUpdate = true;
                        if (cacheService != null) {
                            String uri = playlist.getItemUri(position);
                            cacheService.setProgress(uri, 0);
                        }
                    } else if (cacheService != null) {
                        String uri = playlist.getItemUri(position);
                        cacheService.setProgress(uri, 0);
                        needsUpdate = true;
                    }
                    // The list is redrawn only when a position was actually reset.
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting goes through the bound service when available, otherwise
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", audioItem.uri);
                            startService(svcIntent);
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
     * Runs off the main thread over the activity's playlist and checks every cache entry against
     * the files in the cache directory and against the service's playback, returning whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461198 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                // cacheUsable decides whether files are checked at all; downloadAllowed decides
                // whether queued entries start downloading.
                boolean cacheUsable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isPlayingCurrentPlaylist) {
                        // When the service plays another playlist the current item is
                        // AudioItem.empty(), which is compared against every track.
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    for (int i = 0, size = list.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            boolean trackChanged = false;
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioItem);
                            // Only tracks that already have a cache entry are checked against
                            // files.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // keep cached
                                    boolean cached = false;
                                    // When cacheUsable is false, cached stays false, so every
                                    // keepCached flag is cleared here whether or not its file
                                    // exists.
                                    if (cacheUsable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                cached = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                            }
                                        }
                                    }
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        trackChanged = true;
                                    }
                                } else {
                                    // not keeping
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = false;
                                        if (cacheUsable) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    cached = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                                }
                                            }
                                        }
                                        if (cached) {
                                            // set to keep
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            // remove it
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        trackChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // queue for download
                                    if (((AudioItem) item).isDownloadable() && !((AudioItem) item).trackType.isLiveStream()) {
                                        activity.cacheService.download(((AudioItem) item).uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // check if it stopped playing
                                    if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        trackChanged = true;
                                    }
                                }
                                changed |= trackChanged;
                            }
                            // The current track takes its state from the service, STREAMING or
                            // PLAYING while playing and PAUSED while paused, even without an
                            // earlier cache entry.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued and playing states are
                    // left unchanged.
                    for (int i = 0, size = list.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cached = false;
                                    if (cacheUsable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                cached = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                            }
                                        }
                                    }
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = false;
                                        if (cacheUsable) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    cached = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                                }
                                            }
                                        }
                                        if (cached) {
                                            activity.cacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here on the main thread; the list redraws
            // only when something changed and the task was not cancelled.
            boolean changed = (boolean) result;
            if (!isCancelled() && changed) {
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
