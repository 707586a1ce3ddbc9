/*
 * Shows one playlist of audio tracks with play, pause, seek, previous and next controls, and hands
 * playback to a bound AudioService while a bound AudioCacheService tracks downloads. The playlist
 * is either built at once from resource arrays or requested from Audio461180_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into the activity's
 * playlist. onStart binds both services and registers the three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters, so every callback here assumes it runs between
 * those two calls. Row context menus route ringtone requests through a write-settings check, then
 * a storage-permission check, before SetRingtoneService is started. Track info is fetched while a
 * progress dialog is shown, then shown in a second dialog whose text fields survive recreation
 * through the saved instance state.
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
 * The activity is its own click listener for the music controls and receives the adapter's
 * row-click and row-context-menu callbacks, so rows and buttons all end up in the methods below.
 */
public class Audio461180 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Intent actions sent by startService to Audio461180_PlaylistManager; each one goes with the
     * "Audio461180_playlist.json" file name extra, so load, save and expand all work on the same
     * stored playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.action.SAVE";

    /**
     * Keys in the getPrefs() file; they hold enum constant names that getSavedShuffleMode and
     * getSavedRepeatMode turn back into enums with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO comes first and its
     * onPrepareDialog starts the fetch; the fetch result removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings page; onActivityResult picks it out by this
     * value, and it is kept apart from 1, 2 and 3, which serve as permission request codes.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    // Context menu group ids. The ringtone group ids double as permission request codes.
    private static final int MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int MENU_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int MENU_SET_ALARM_GROUP_ID = 3;
    private static final int MENU_SHARE_GROUP_ID = 4;
    private static final int MENU_TRACK_INFO_GROUP_ID = 6;
    /**
     * onCreateItemContextMenu in this class adds only groups 6, 1, 2, 3 and 4;
     * onContextItemSelected also handles these later ids whenever a selected item carries one,
     * with the item id always holding the row position.
     */
    private static final int MENU_CACHE_PLAY_GROUP_ID = 11;
    private static final int MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int MENU_PLAY_GROUP_ID = 14;
    private static final int MENU_PLAY_NOW_GROUP_ID = 15;
    private static final int MENU_PAUSE_GROUP_ID = 16;
    private static final int MENU_STOP_GROUP_ID = 17;
    private static final int MENU_RESET_GROUP_ID = 18;
    private static final int MENU_DELETE_DOWNLOAD_GROUP_ID = 19;

    private static boolean defaultFlag = true;

    /**
     * A non-null receiver means it is registered with broadcastManager; onStart registers only
     * null ones and onStop unregisters and nulls them, so a start/stop pair never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written in onCreate and saved and restored as "PlaylistIsExpandable"; onStop saves the
     * playlist and onRestart reloads or re-expands it only while this is true.
     */
    private boolean playlistExpandable; // True if the playlist can be expanded from its track resources.

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter() with no null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Uri of the last live stream whose metadata query returned null or the empty stream info;
     * onPrepareDialog skips a new query for that uri. It is volatile so a write from one thread is
     * seen by reads on another, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Text of the track-info dialog. showTrackInfo or the TrackInfoListener fills these,
     * onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across recreation; a
     * null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Views looked up lazily by their setters; onStop nulls titleView and seekBar so the next use
     * finds them again in the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether the service title
     * should replace it.
     */
    private String statusText;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user here.
     */
    private static MivorioActivity.ThemeHelper parentHelper = new MivorioActivity.ThemeHelper();

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Set true right before showDialog(DIALOG_TRACK_INFO) and false on OK or cancel;
     * onPrepareDialog only fills the view while it is true, and onCreate uses it to force a fresh
     * playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Set by onCreateOptionsMenu only when needRefreshAction holds, otherwise null;
     * startRefreshProgress falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady; // True if we need to start refresh progress anim when refresh action item is available.
    private boolean needRefreshAction; // True if we need to set refresh action item.
    private boolean autoPlayPending; // True if we should start playing once playlist is initialized.
    private boolean retainingInstance;

    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service plays it and
     * resets this to -1, so it plays at most once.
     */
    private int trackToAutoPlay = -1;

    /**
     * Filled once in onCreate from FallbackTitle.getTitleId and passed to FallbackTitle.getTitle
     * to build share text when no track name is known.
     */
    int fallbackIndex = -1;

    private int pendingType = -1; // Set to type of set ringtone menu item we have pending when permission request is made.
    private int pendingItemId = -1; // Set to item id of set ringtone menu item we have pending when permission request is made.

    AudioItem gettingTrackItem; // Set to item we are getting info for when just starting to get.
    /**
     * The running metadata, asset or stream info task, or null. The progress dialog's cancel
     * listener and onDestroy cancel it, and every completion path resets it to null.
     */
    TrackInfoTask trackInfoTask;

    private boolean showRingtoneMenu = true; // Show set ringtone on context menu for items.
    /**
     * Unlike the ringtone entry, the notification and alarm entries do not depend on telephony.
     * All five flags start true and nothing in this class changes them.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true; // Show share on context menu for items.
    private boolean showShareAction = true; // True if option menu should include share action on toolbar.

    /**
     * Flipped on every blink tick; the tick shows the time when it is true and hides it when
     * false, so the time view alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; dialog work
     * from fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; it does nothing
        // until setCurrentTime has looked the view up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and time label. It posts itself again
     * only while the service reports playing, so a pause or stop ends the chain, and
     * updateNowPlaying starts a new one.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position;
                // A position of -1 means the service has none, and the label then shows 0:00
                // instead of a formatted time.
                if ((position = audioService.getCurrentPosition()) != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000); // 1 second
                }
            }

        }
    };

    /**
     * The activity's own playlist. onServiceConnected may swap in the service's instance of the
     * same playlist, and PlaylistManagerReceiver swaps in the manager's loaded or expanded
     * instance.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheServiceListener;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so quick taps on the mode indicators replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because binding finishes after onStart returns.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it stops
     * onStart or playTrack from binding a second time while a connection is still pending.
     */
    private boolean bindPending = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference whose get() yields the service; the code below allows
            // for audioService still being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist adoption below so the seek bar and buttons show the
            // service's current state as soon as it is connected.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Adoption rule: if the service already holds a non-empty copy of this same playlist,
            // the activity takes the service's instance, so the current index and playback state
            // shown match what is playing; if the service holds nothing, the activity's playlist
            // is handed to it. A service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy if it is playing the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // retryCount reset and setAutoResume(false) go with every playlist hand-over
                    // in this class.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play waits for this point because it needs both the playlist and the
                // service; an explicit track from the launch intent wins over starting at row 0.
                if (trackToAutoPlay >= 0) {
                    playTrack(trackToAutoPlay);
                    trackToAutoPlay = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed here because getShuffleMode and getRepeatMode can fall back to the
            // service's values when nothing is saved.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop; CacheSyncTask and the download, delete, reset and
     * cache-play menu actions use it when it is set and otherwise send intents to the service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Merges the older "audio_cache.dat" data and then selects this activity's own cache
            // file; the sync task starts only after both calls have returned.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCacheFile("Audio461180_cache.dat");
            // The task keeps a reference to this activity in its activity field; onStop cancels it
            // and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio461180.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceListener = null;
        }
    };
    private CacheSyncTask cacheSyncTask;

    private int rotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev717264.app887920.R.string.Audio461180_activity_title);

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist under the given age limit. The
     * answer arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist. onCreate passes 0 when track info was pending and one
     * day otherwise.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent pmIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio461180_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461180_playlist.json");
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(pmIntent);
    }

    /**
     * Builds the string "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String eventName() {
        String eventName = "_event";
        eventName = "Audio".toLowerCase() + eventName;
        return eventName;
    }

    /**
     * Called from fetch callbacks, so the dialog work is posted to the handler. The task and item
     * are cleared first, so the progress dialog's cancel listener and onSaveInstanceState no
     * longer see a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if(handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next track-info
                // request recreates it and onPrepareDialog runs again with the new item.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";

                // The empty stream info is compared by identity, so only the exact object from
                // TrackInfo2.emptyStreamInfo() or null leaves the title plain and the stream
                // section empty.
                if (info != null && info != TrackInfo2.emptyStreamInfo()) {
                    String newLine = System.getProperty("line.separator");
                    // With item title "Station" and song title "Tune" this gives "Station", two
                    // line separators, then "Tune"; an empty song title keeps just "Station".
                    trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                    // A status of 0 shows offline and any other value online. The listener
                    // counts and bitrate follow on separate lines.
                    shoutcast = getString(info.status != 0 ? com.mivorio.dev717264.app887920.R.string.metadata_status_online : com.mivorio.dev717264.app887920.R.string.metadata_status_offline)
                            + newLine
                            + getString(com.mivorio.dev717264.app887920.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(com.mivorio.dev717264.app887920.R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine
                            + getString(com.mivorio.dev717264.app887920.R.string.metadata_max_listeners, info.maxListeners)
                            + newLine
                            + getString(com.mivorio.dev717264.app887920.R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared here, so those sections stay hidden for
                // stream info; the tags listener fills them for files and assets.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description always comes from the playlist item, and the scroll is reset to
                // the top for a new dialog.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * The playlist object goes to the manager through its static setter, not through the intent,
     * and is set before startService so it is in place when the SAVE intent is sent.
     */
    private void savePlaylistState() {
        Intent pmIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio461180_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461180_playlist.json");
        Audio461180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Builds share text for one item. Title "Song" with artist "A" and year "1999" gives "Song (A,
     * 1999)"; a title alone gives "Song"; an item with no title uses its uri. The result is
     * wrapped in the listening_to string, and an empty result stays "" so callers can substitute a
     * fallback.
     */
    private String buildListeningText(AudioItem playItem) {
        String listeningTo = "";

        if (playItem != null) {
            if (playItem.title != null && playItem.title.length() > 0) {
                String artistName = playItem.artist;
                String albumName = playItem.album;
                String year = playItem.year;

                String trackName = playItem.title;

                boolean hasArtistName = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only the parts that are present are listed, separated by ", ", so a missing
                // artist does not leave a leading comma: album "B" and year "1999" give "(B,
                // 1999)".
                boolean hasAdditionalInfo = (hasArtistName || hasAlbumName) || hasYear;

                if (hasAdditionalInfo) {
                    listeningTo = trackName + " ("; // Builds "<track> (<artist>, <album>, <year>)" from whatever parts we have.

                    if (hasArtistName) {
                        listeningTo += artistName;
                        if (hasAlbumName) {
                            listeningTo += ", " + albumName;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbumName) {
                        listeningTo += albumName;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = trackName;
                }

                // Append the item's link if it has one to share.
                if (playItem.hasShareableUri()) {
                    // The uri is added after a space only when hasShareableUri is true, so a
                    // non-shareable uri never appears in the text.
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += playItem.uri;
                }
            } else if (playItem.uri != null && playItem.uri.length() > 0) {
                // With no title, the raw uri becomes the text without the shareable check.
                listeningTo = playItem.uri;
            }
        }

        // Applied only when listeningTo is not empty, so callers can fall back on an empty
        // result.
        listeningTo = listeningTo.length() == 0 ? "" : getString(com.mivorio.dev717264.app887920.R.string.listening_to, listeningTo);

        return listeningTo;
    }

    /**
     * Shows exactly one of play and pause when both views exist. Passing true while the service
     * plays some other playlist still shows play, because the flag is narrowed by
     * isPlayingThisPlaylist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Don't show pause unless music is playing AND we are playing this playlist.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null html that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null value counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean different = (html != null) && (html.equals(lastBadHtml) == false);

        return different;
    }

    /**
     * False when either the service or the activity's playlist is missing, so callers can treat
     * false as "do not talk to the service about this playlist".
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist playingPlaylist = audioService.getPlaylist();

        return playlist.isSamePlaylist(playingPlaylist);
    }

    /**
     * Checks for the named file in the cache service's directory; a missing service or a null or
     * empty name counts as no file. CacheSyncTask calls it for each cached entry.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service plays a different playlist, the method returns and the service is not touched. If it
     * plays another instance of the same playlist, the current track index is carried over and the
     * playback state copied before the hand-over.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareComparison();
            // When the service already holds this very instance there is no index to carry; only
            // the playback state is copied.
            if (!servicePlaylist.isSameObject(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Carry the current track over to the new instance of the same playlist.
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if its item at that index is the service's
                // current item; otherwise the current item is looked up in the new playlist, first
                // as an item and then by uri. Example: index 3 is stale, the playing item sits at
                // 5 in the new list, so 5 is used; if it cannot be found the index stays -1 and is
                // not applied.
                if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copied so the new instance reports the same Playing, Paused or Stopped state that
            // the service is in.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // retryCount is reset to 0 with every hand-over, as at the other setPlaylist calls in
        // this class.
        audioService.setPlaylist(newPlaylist);
        // Reached also when the service has no playlist, so a loaded playlist is always handed
        // over in that case.
        audioService.retryCount = 0;
    }

    /**
     * A fixed-name preferences file for the shuffle and repeat modes, separate from
     * getPreferences(), which Android keys by activity class and saveListIndex uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row for restoreListIndex, plus the playlist's playback state
     * name and current index. NO_POSITION (-1), returned for example when no row is fully visible,
     * is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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

    /**
     * Only the scroll position is read back; it is applied from refreshAdapter once the adapter
     * holds the playlist.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent color; SEQUENTIAL sets the plain
     * shuffle icon in the tint color, so the accent color alone marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = tintColor;

            switch (mode) {
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, refreshes the
     * indicator, saves the mode name, and shows a toast only when modeName is non-empty; the menu
     * path passes null and shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeName) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle(); // Create our shuffled play order.
            }
        }

        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order; when the service holds the same
                // instance, the shuffle above has already reordered it.
                if (playlist == null || sPlaylist.hasSameOrder(playlist) == false) {
                    sPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color; the final setColorFilter
     * after the switch decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_repeat);
        if (repeat != null) {
            int color = tintColor;

            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev717264.app887920.R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony when the type is TYPE_RINGTONE. Any failed check shows a long toast and
     * returns; otherwise SetRingtoneService does the work off the UI thread. type must be one of
     * the three RingtoneManager types, since ringtoneTypeName throws for anything else.
     */
    private void setRingtone(int id, int type) {
        if (!isStorageMounted()) {
            String message = getString(com.mivorio.dev717264.app887920.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            return;
        }

        if (playlist == null) {
            Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            return;
        }

        // isValidIndex guards getItem, so a stale row position left over from a permission round
        // trip ends in the "could not get item" toast instead of a lookup.
        AudioItem itemToSet = null;
        // Make sure index is valid.
        if (playlist.isValidIndex(id)) {
            itemToSet = playlist.getItem(id);
        }
        if (itemToSet == null) {
            Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            return;
        }

        if (itemToSet.trackType.isLiveStream()) {
            Toast toast = Toast.makeText(this, getString(com.mivorio.dev717264.app887920.R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            return;
        }

        // On devices without phones, complain if they ask to set ringtone.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            return;
        }

        // Let service set it asynchronously so we don't lock up UI thread.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the ringtone type all travel in the intent, so the
        // service does not need the activity's playlist.
        intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", itemToSet);
        intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The service is updated first so the mode applies to the current playback; the activity's
     * playlist, the indicator and the saved preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeName) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; back or a touch
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * type is a ringtone group id (1, 2 or 3) and mediaId a row position. Without permission the
     * pair is kept in pendingType/pendingItemId and the group id becomes the request code, so
     * onRequestPermissionsResult knows which sound to set. With permission it sets the sound at
     * once and clears the pending pair. Example: notification on row 4 gives type 2 and
     * setRingtone(4, TYPE_NOTIFICATION).
     */
    private void ensureStoragePermission(int type, int mediaId) {
        // We save pending set ringtone info we have pending to use on callback.
        pendingType = type;
        pendingItemId = mediaId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After one denial the rationale dialog comes first; only OK asks again, using
            // pendingType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has already denied permission once, so we should show explanation dialog.
                String message = getString(com.mivorio.dev717264.app887920.R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User tapped OK, so we'll ask for permission again.
                                ActivityCompat.requestPermissions(Audio461180.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Fall through,
                            }
                            default: {
                                // User tapped Cancel or outside dialog.
                                pendingType = -1; // Clear out request now that we are done with it.
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1; // Clear out request now that we are done with it.
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // First request, or the user chose not to be asked: request directly and let
            // onRequestPermissionsResult finish or drop the pending pair.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // We have write permission.
        switch (type) {
            case MENU_SET_RINGTONE_GROUP_ID:
                setRingtone(mediaId, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_SET_NOTIFICATION_GROUP_ID:
                setRingtone(mediaId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_SET_ALARM_GROUP_ID:
                setRingtone(mediaId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct set so a later permission callback cannot reuse this pair.
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * The view is looked up on first use, so calls from onCreate or receivers before or after
     * layout changes still find it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev717264.app887920.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev717264.app887920.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = com.mivorio.dev717264.app887920.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = com.mivorio.dev717264.app887920.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = com.mivorio.dev717264.app887920.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(id);
    }

    /**
     * Starts a full rebuild from the resource arrays. An empty playlist carrying the folder,
     * current modes and owner class is set as the manager's current playlist, then the intent
     * passes the resource ids from which the manager fills in the tracks. SAVE_AFTER_EXPANDING
     * asks it to store the result, and the refresh progress runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio461180_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same folder as the direct build in onCreate, so asset paths resolve the same way on both
        // paths.
        expander.folder = "Audio461180/playlist_10";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461180_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev717264.app887920.R.array.Audio461180_track_files);
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev717264.app887920.R.array.Audio461180_track_titles);
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev717264.app887920.R.array.Audio461180_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev717264.app887920.R.array.Audio461180_track_types);
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461180_playlist.json");
        pmIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view to show progress; before onCreateOptionsMenu has
     * found the item, it only sets startProgressWhenReady, and that method starts the progress
     * later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start progress that is no
     * longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the playlist index, hands the whole playlist to the service and sends its play action
     * with the index. The row must exist in the adapter, otherwise nothing is sent. If the
     * connection was lost the same intent is bound again, and the UI refresh then comes from
     * onServiceConnected; otherwise it happens at once.
     */
    private void playTrack(int index) {
        // Tell playlist which track index we want to play.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropped so setTrackTitle looks the title view up again on the next update.
            titleView = null;
            if (serviceBound == false) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll. A pending auto-play starts only if the service is stopped, or paused on a
     * different playlist; paused on this playlist keeps the paused track and playing leaves it
     * alone. Either way the request is consumed.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev717264.app887920.R.layout.audio_list_row_audio461180));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if ((playlist == null) || audioService == null) {
            return;
        }

        if (trackToAutoPlay >= 0) {
            // Example: launched with AutoPlayTrack 2 while the service is paused on this same
            // playlist, so nothing plays and trackToAutoPlay still becomes -1.
            boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); // true if current playlist and currently playing playlist are same.
            // Play if stopped. If paused, only play if playlist is different from playing playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameCurrentPlaylist)) {
                playTrack(trackToAutoPlay);
            }
            trackToAutoPlay = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); // true if current playlist and currently playing playlist are same.
            // Play if stopped. If paused, only play if playlist is different from playing playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameCurrentPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }


    /**
     * The saved preference comes first. getSavedShuffleMode returns null only when no preferences
     * object is available, and otherwise the stored name or SEQUENTIAL, so the playlist and
     * service values are only consulted in that null case.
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

    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Null or empty messages are ignored; otherwise the single shared toast's text is replaced and
     * shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Picks the accent color from newColor, or when it is -1 from the foreground color for the
     * toolbar theme's background, then derives tintColor from the toolbar background and the
     * accent. Controls, title and times get the accent; the shuffle and repeat indicators get the
     * tint, which clears any mode accent until updateShuffleIndicator or updateRepeatIndicator
     * runs again.
     */
    private void applyThemeColors(int newColor) {
        // Choose an accent color: the new one if not -1, otherwise one derived from the app theme's toolbar_theme value if present.
        if (newColor == -1) {
            // A resource id of 0 means the theme has no toolbar_theme, and accentColor then keeps
            // its current value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev717264.app887920.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                accentColor = ThemeUtils.getForegroundColor(color);
            }
        } else {
            accentColor = newColor;
        }

        tintColor = accentColor; // Till we know toolbarColor, we use accent as tint color.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev717264.app887920.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // We try to find a tint color that looks ok with custom toolbar color.
            int tToolbarColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            // With a toolbar theme, the tint is the secondary color for that background and the
            // accent; without one it stays equal to the accent.
            tintColor = ThemeUtils.getSecondaryColor(tToolbarColor, accentColor);
        }

        // Show play and pause
        ImageView play = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The titles and time indicators for music controls
        TextView title = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        // Show prev and next
        ImageView prev = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the tint color.
        ImageView shuffle = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * the pair onContextItemSelected reads. The track-info entry and the item title as header need
     * a real item; otherwise a generic header is used.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_TRACK_INFO_GROUP_ID, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(com.mivorio.dev717264.app887920.R.string.audio_context_menu_title);
        }

        // A device with no phone radio gets no ringtone entry; setRingtone also refuses that type
        // there.
        if (showRingtoneMenu && hasTelephony()) {
            contextMenu.add(MENU_SET_RINGTONE_GROUP_ID, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            contextMenu.add(MENU_SET_NOTIFICATION_GROUP_ID, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            contextMenu.add(MENU_SET_ALARM_GROUP_ID, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            contextMenu.add(MENU_SHARE_GROUP_ID, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_share);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service plays this
     * playlist the controls are enabled, filled from the service and polled once a second while
     * playing; otherwise everything resets to 0:00 and the no_track title, blinking stops, and the
     * rows are redrawn.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar)findViewById(com.mivorio.dev717264.app887920.R.id.seekbar);
        if(seekBar != null) {
            // With no service or a different playlist the else branch below resets the controls.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read after the service reports prepared; before
                // that the bar is left at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when there is no title yet or it
                    // still reads no_track, so an error message set by the receiver is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals((getString(com.mivorio.dev717264.app887920.R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position;
                    if ((position = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration;
                    if((duration = audioService.getDuration()) != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // In playing state, so make timer to monitor position.
                        seekBar.postDelayed(progressRunnable, 1000); // 1 second
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Called when user selects a new location using the progress indicator.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser keeps the progress updates made by this class from seeking; a
                        // user drag on another playlist only moves the label.
                        if ((fromUser) && (audioService != null) && (audioService != null)) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The listener is installed again on every call, replacing the previous one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev717264.app887920.R.string.no_track));
                stopBlink();
                // Rows are redrawn because their playing and paused marks depend on the service
                // state that was just reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink only runs while this playlist is paused, as started by onServiceConnected, the
     * Paused broadcast and PlaylistManagerReceiver.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also makes the time visible again, since a tick may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }

        blinkTimer.stop();
        // In case we were invisible, make sure it is showing now.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches on the clicked view's id: play and pause go to the service, previous and next go
     * either through the service or directly to the local playlist, and the shuffle and repeat
     * indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == com.mivorio.dev717264.app887920.R.id.play) {
            if (audioService != null) {
                // Play starts the playlist's current index, or 0 when there is no playlist, after
                // handing the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.mivorio.dev717264.app887920.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.mivorio.dev717264.app887920.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.mivorio.dev717264.app887920.R.id.prev) {
            // If we are playing this playlist, do this using audio service, which will send broadcast
            // that will allow us to update track.
            if (isPlayingThisPlaylist()) {
                // When the service plays this playlist it moves the track and its broadcasts
                // update the rows; otherwise the local index moves at once and the rows are
                // redrawn.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // We are not playing this playlist, so we can go ahead and move playlist immediately.
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
        } else if (id == com.mivorio.dev717264.app887920.R.id.next) {
            // If we are playing this playlist, do this using audio service, which will send broadcast
            // that will allow us to update track.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // We are not playing this playlist, so we can go ahead and move playlist immediately.
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
        } else if (id == com.mivorio.dev717264.app887920.R.id.indicator_shuffle) {
            // Toggle state, storing new state and indicator and telling user what we did via toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(com.mivorio.dev717264.app887920.R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(com.mivorio.dev717264.app887920.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.mivorio.dev717264.app887920.R.id.indicator_repeat) {
            // Toggle state, storing new state and indicator and telling user what we did via toast.
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(com.mivorio.dev717264.app887920.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(com.mivorio.dev717264.app887920.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(com.mivorio.dev717264.app887920.R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. Most actions work directly; download, delete, pause and stop may
     * leave an intent that is started at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An item id of -1 carries no row position, so the item goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();

        if (menuGroupId == MENU_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    // The item is stored before showDialog because onPrepareDialog for the
                    // progress dialog reads it to start the fetch.
                    gettingTrackItem = item1;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (menuGroupId) {
            // Ringtone, notification and alarm share one chain: write-settings permission first,
            // then storage permission, then setRingtone with the row position.
            case MENU_SET_RINGTONE_GROUP_ID: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        // We have settings write permission, so now check for storage permission.
                        ensureStoragePermission(MENU_SET_RINGTONE_GROUP_ID, id);
                    } else {
                        // Doesn't have permission, so ask for it.
                        showRequestWriteSettings(MENU_SET_RINGTONE_GROUP_ID, id);
                    }
                }
                break;
            }
            case MENU_SET_NOTIFICATION_GROUP_ID: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_SET_NOTIFICATION_GROUP_ID, id);
                    } else {
                        // Doesn't have permission, so ask for it.
                        showRequestWriteSettings(MENU_SET_NOTIFICATION_GROUP_ID, id);
                    }
                }
                break;
            }
            case MENU_SET_ALARM_GROUP_ID: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_SET_ALARM_GROUP_ID, id);
                    } else {
                        // Doesn't have permission, so ask for it.
                        showRequestWriteSettings(MENU_SET_ALARM_GROUP_ID, id);
                    }
                }
                break;
            }
            case MENU_SHARE_GROUP_ID: {
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            // An empty text from buildListeningText, for an item with no title and
                            // no uri, falls back to the fallback title.
                            String listeningTo = buildListeningText(trackItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(com.mivorio.dev717264.app887920.R.string.listening_to, FallbackTitle.getTitle(this, fallbackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    } else {
                        Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Cache-and-play. A play intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, which issues it when the track is ready. The intent
            // carries the row, the playlist id, the manager prefix, the title and a second
            // PendingIntent that loads the playlist, so playback can start without this activity.
            case MENU_CACHE_PLAY_GROUP_ID: {
                // Play requested. The cache service downloads the track if needed and then starts playback with the pending intent.
                if (playlist == null) {
                    break;
                }
                AudioItem item1 = playlist.getItem(id);
                if (item1 == null || !item1.isDownloadable() || item1.trackType.isLiveStream()) {
                    break; // Can't play audio if it isn't downloadable, or it is a live stream.
                }
                // A fresh request code from IdGenerator for each PendingIntent keeps Android from
                // matching an earlier PendingIntent with an equal intent and handing that one back
                // with its old extras.
                int requestCode = IdGenerator.nextId();

                Playlist currentPlaylist = playlist;
                String title = item1.title;
                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", id);
                serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461180_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
                }

                // Send along intent we can issue to get the playlist loaded.
                Intent pmIntent = Audio461180_PlaylistManager.createLoadIntent(this, "Audio461180_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), pmIntent, 0));

                // Wrap it in a pending intent.
                PendingIntent serviceIntentToUse = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                // When the cache service is bound it downloads directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true starts the service and passes the same PendingIntent.
                if (serviceIntentToUse != null) {
                    if (cacheService != null) {
                        cacheService.download(item1.uri, false, true, serviceIntentToUse);
                    } else {
                        // Cache service not bound, so start it with a download request that will autoplay the track.
                        Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", serviceIntentToUse);
                        startService(downloadIntent);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast toast = Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
                break;
            }
            // Downloads only downloadable, non-live items; without a bound cache service the
            // intent is left in intent and started after the switch.
            case MENU_DOWNLOAD_GROUP_ID: {
                // Download requested.
                if (playlist == null) {
                    break;
                }
                AudioItem item1 = playlist.getItem(id);
                if (item1 == null || !item1.isDownloadable() || item1.trackType.isLiveStream()) {
                    break; // Can't download audio if it isn't downloadable, or it is a live stream.
                }
                if (cacheService != null) {
                    cacheService.download(item1.uri);
                } else {
                    intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item1.uri);
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                }
                break;
            }
            // Cancelling needs the bound service; without it nothing is sent.
            case MENU_CANCEL_DOWNLOAD_GROUP_ID: {
                // Cancel download requested.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    cacheService.cancelDownload(item1.uri);
                }
                break;
            }
            // Delete uses the bound service if present, otherwise a DELETE intent started after
            // the switch.
            case MENU_DELETE_DOWNLOAD_GROUP_ID: {
                // Delete requested.
                if (playlist == null) {
                    break;
                }
                AudioItem item1 = playlist.getItem(id);
                if (item1 == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteDownload(item1.uri);
                } else {
                    intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", item1.uri);
                }
                break;
            }
            // Both play entries do the same thing as tapping the row.
            case MENU_PLAY_GROUP_ID:
            case MENU_PLAY_NOW_GROUP_ID: {
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; any other row is ignored.
            case MENU_PAUSE_GROUP_ID: {
                boolean sameCurrentPlaylist = false; // true if current playlist and currently playing playlist are same.
                if (audioService != null) {
                    if (playlist != null) {
                        sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    if (sameCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            }
            case MENU_STOP_GROUP_ID: {
                boolean sameCurrentPlaylist = false; // true if current playlist and currently playing playlist are same.
                if (audioService != null) {
                    if (playlist != null) {
                        sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    if (sameCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            }
            // For the playing track the service seeks to 0 and the stored cache progress is reset;
            // for any other row only the cache progress is reset, and only when the cache service
            // is bound. Rows are redrawn only if something changed.
            case MENU_RESET_GROUP_ID: {
                // Reset playback position to the start of the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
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
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Set only by the download, delete, pause and stop cases.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    /**
     * Stores the pending type and row, explains the need, and on OK opens the system
     * write-settings page for this package. The result comes back through onActivityResult with
     * REQUEST_PERMISSION_WRITE_SETTINGS, which continues with ensureStoragePermission.
     */
    private void showRequestWriteSettings(final int type, final int mediaId) {
        // We save pending set permission info we have pending to use on callback.
        pendingType = type;
        pendingItemId = mediaId;

        String message = getString(com.mivorio.dev717264.app887920.R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User tapped OK, so we'll show manage permission page.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings page opens on its
                        // own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Fall through,
                    }
                    default: {
                        // User tapped Cancel or outside dialog.
                        pendingType = -1; // Clear out request now that we are done with it.
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1; // Clear out request now that we are done with it.
                pendingItemId = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * The page returns no useful result code, so permission is checked again with
     * canWriteSettings; if granted and a pending pair is still held, the chain moves on to storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            // Called after user returns from the settings permission page for our app.
            if (canWriteSettings() == false) {
                // Permission not granted, so clear pending info.
                pendingType = -1;
                pendingItemId = -1;
            } else if (pendingType != -1 && pendingItemId != -1) {
                // If have pending type and item to modify, check for storage permission.
                ensureStoragePermission(pendingType, pendingItemId);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev717264.app887920.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected  String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * rgb of -1 means no swatch, and the controls background is left alone; the hsv argument goes
     * to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int hsv) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev717264.app887920.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(hsv);
    }

    /**
     * Inflates the options menu, keeps or removes the share item by showShareAction, keeps the
     * refresh item only when the playlist can be expanded, and starts refresh progress that was
     * asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev717264.app887920.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(com.mivorio.dev717264.app887920.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.mivorio.dev717264.app887920.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev717264.app887920.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev717264.app887920.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            // Without a refresh action the item reference is dropped, so startRefreshProgress only
            // sets its deferred flag.
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev717264.app887920.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Only cases that set handled stop the superclass from seeing the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.mivorio.dev717264.app887920.R.id.refresh: {
                // The scroll position is saved before expanding, because the refreshed playlist
                // resets the adapter and refreshAdapter restores from that saved value.
                saveListIndex();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case com.mivorio.dev717264.app887920.R.id.goto_current_track: {
                Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.mivorio.dev717264.app887920.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case com.mivorio.dev717264.app887920.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case com.mivorio.dev717264.app887920.R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case com.mivorio.dev717264.app887920.R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case com.mivorio.dev717264.app887920.R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case com.mivorio.dev717264.app887920.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text comes from the prepared service's now-playing text plus the current
            // item's shareable uri, else from the playlist's current item, else from the fallback
            // title, so the share sheet always gets non-empty text.
            case com.mivorio.dev717264.app887920.R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared() == true ) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                        listeningTo = getString(com.mivorio.dev717264.app887920.R.string.listening_to, trackName);
                    }
                    AudioItem linkItem = audioService.getCurrentItem();
                    if (linkItem != null && linkItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + linkItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared player, use the playlist's current item.
                    AudioItem playItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(playItem);
                }
                // If we still don't have some name for the current location, use fallback title.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(com.mivorio.dev717264.app887920.R.string.listening_to, FallbackTitle.getTitle(this, fallbackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel; the
     * progress dialog's cancel stops the running fetch and removes itself so it is rebuilt next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(com.mivorio.dev717264.app887920.R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev717264.app887920.R.string.track_info_dialog_title)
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(com.mivorio.dev717264.app887920.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling while no fetch runs leaves the dialog for showTrackInfo or the
                    // listener to remove.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills title and sections from the trackInfo
     * fields, hiding any section whose value is empty. For the progress dialog it starts the fetch
     * for gettingTrackItem: stream metadata for live streams, asset tags for assets, stream info
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.mivorio.dev717264.app887920.R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Show artist heading, line and text only if we have an artist.
                View artistHeading = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.artist_text);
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

                // Show album heading, line and text only if we have an album.
                View albumHeading = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.album_text);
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

                // Show year heading, line and text only if we have a year.
                View yearHeading = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.year_text);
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

                // Show shoutcast heading, line and text only if we have shoutcast info.
                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.shoutcast_text);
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

                // Same for description and it's always very last.
                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.description_text);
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

                        // Scroll to preserved scroll position now that we have it populated with desired content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local so the callbacks below keep the item even after
            // gettingTrackItem is cleared.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Live stream: query the stream's metadata unless this address last gave a bad result.
                    if (isDifferentFromLastBad(item.uri)) {
                        // A live stream is queried only if its uri differs from lastBadHtml, the
                        // last one that returned no metadata. A repeat goes straight to the dialog
                        // with empty stream info.
                        gettingTrackItem = item;

                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onError(String uri, int code) {
                                // onLoaded follows with the empty stream info.
                            }

                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                // Compared with ==, so only null or the exact object returned by
                                // emptyStreamInfo() marks the uri in lastBadHtml.
                                if (info == null || info == TrackInfo2.emptyStreamInfo()) {
                                    // Recording the uri makes the next request for the same stream
                                    // skip the query and show empty stream info at once.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A repeat request for the last stream that gave nothing goes straight to the
                    // dialog.
                    showTrackInfo(item, TrackInfo2.emptyStreamInfo()); // Show what we have without stream info.
                    return;
                }

                gettingTrackItem = item;
                // Shared by the asset and stream tasks; artist, album and year come from the tags,
                // empty when trackInfo is null, and the stream section is cleared.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "Audio461180/playlist_10" and uri "a.mp3" the asset path
                        // becomes "Audio461180/playlist_10/a.mp3"; with no folder the uri alone is
                        // used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog is still shown, with just the
                        // title and description, through a null info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No track was selected, so there is nothing to get info for.
            if (handler != null) {
                // With no item there is nothing to fetch; the removal is posted so it runs after
                // showDialog has finished showing the dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(com.mivorio.dev717264.app887920.R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem currentMode = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev717264.app887920.R.id.shuffle_mode_off : com.mivorio.dev717264.app887920.R.id.shuffle_mode_on);
                if (currentMode != null) {
                    currentMode.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(com.mivorio.dev717264.app887920.R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // repeat_mode_off is the default, so any mode other than ONE_TRACK or ALL_TRACKS
                // marks "off".
                int modeId = com.mivorio.dev717264.app887920.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        modeId = com.mivorio.dev717264.app887920.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = com.mivorio.dev717264.app887920.R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem currentMode = repeatModeMenu.findItem(modeId);
                if (currentMode != null) {
                    currentMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 are the ringtone group ids passed by ensureStoragePermission, so the
     * code alone says which sound to set for pendingItemId. grantResults can be empty when the
     * request was interrupted, which counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE_GROUP_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Do it!
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_NOTIFICATION_GROUP_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Do it!
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_SET_ALARM_GROUP_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Do it!
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // We are done with this one, so clear out pending info so we don't try to set ringtone by accident with stale stuff.
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        // Settings write permission only needs to be granted on Marshmallow and up.
        return ((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this));
    }

    /**
     * No TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saving here captures the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state, reads the auto-play track
     * from a fresh launch, then obtains the playlist: waits when the manager is busy, loads it
     * through the manager when expandable, or builds it at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev717264.app887920.R.string.Audio461180_activity_title);

        boolean hasSaveState = (savedInstanceState != null);

        // Inflate music controls view stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.mivorio.dev717264.app887920.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.mivorio.dev717264.app887920.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the lookups below rely on.
            musicControlsStub.setInflatedId(-1);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                // If we don't have a music controls view, hide the ViewStub
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev717264.app887920.R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev717264.app887920.R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        {
            ImageButton prev = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.prev);
            if (prev != null) {
                prev.setOnClickListener(this);
            }
        }

        {
            ImageButton next = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.next);
            if (next != null) {
                next.setOnClickListener(this);
            }
        }

        {
            ImageButton next = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_shuffle);
            if (next != null) {
                next.setOnClickListener(this);
            }
        }

        {
            ImageButton next = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_repeat);
            if (next != null) {
                next.setOnClickListener(this);
            }
        }

        // The adapter is created later by refreshAdapter, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev717264.app887920.R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackIndex == -1) {
            fallbackIndex = FallbackTitle.getTitleId(this);
        }

        // Becomes true if the info dialog was showing or a fetch was under way before recreation;
        // it forces a fresh load below.
        boolean trackInfoPending = false; // True if track info was showing or being fetched before recreation.

        if (hasSaveState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // lastBadHtml is restored so a stream known to give no metadata is not queried again
            // after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running; the restored item is what onPrepareDialog
            // fetches for when the progress dialog is shown again.
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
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

            // Restored so a refresh progress asked for before recreation starts once the new menu
            // exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Read only on first creation, so recreation does not start the track again.
        if (launchIntent != null && savedInstanceState == null) {
            // Track to start playing once the playlist is ready, if any.
            trackToAutoPlay = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager isn't loading or expanding, build the playlist now; otherwise wait for its broadcast.
        if (!Audio461180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev717264.app887920.R.array.Audio461180_track_types, com.mivorio.dev717264.app887920.R.array.Audio461180_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when track info was
                // pending.
                long maxAge = 86400000; // One day max age for saved playlist.
                if (trackInfoPending || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Playlists that cannot be expanded are built directly from the resource arrays
                // without the playlist manager. Keep folder and the modes in step with
                // expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461180/playlist_10";
                expander = expander.addTracks(this, com.mivorio.dev717264.app887920.R.array.Audio461180_track_files, com.mivorio.dev717264.app887920.R.array.Audio461180_track_titles, com.mivorio.dev717264.app887920.R.array.Audio461180_track_descriptions, com.mivorio.dev717264.app887920.R.array.Audio461180_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On recreation the saved expandable flags are kept; only a fresh start computes them
            // while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev717264.app887920.R.array.Audio461180_track_types, com.mivorio.dev717264.app887920.R.array.Audio461180_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If playlist is already expanding, we will show the progress wheel.
            if (Audio461180_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(com.mivorio.dev717264.app887920.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies theme colors from the theme alone; onToolbarSwatchReady applies them again with
        // the swatch value.
        applyThemeColors(-1);


    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(com.mivorio.dev717264.app887920.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Cancels a running fetch so its callback does not show dialogs for a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return from the stopped state, ads are refreshed. For expandable playlists, an EXPANDED
     * status from the manager triggers a re-expand, and a SAVED status or a missing playlist
     * triggers a reload with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Reading the manager's status decides between re-expanding and reloading when the
            // activity comes back from the stopped state.
            PlaylistStatus status = Audio461180_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED || playlist == null) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The flag is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones read in onCreate. The item under fetch is saved only when one
     * exists, and the scroll only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read from the view so the dialog reopens where the user left
        // it.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll value
            {
                View scrollView = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Initialize player type to last one used.
        playerType = PodcastPreferences.getPlayerType(this);

        // If not bound, bind if not bind pending.
        if(serviceBound == false && bindPending == false) {
            // Set before bindService so a second onStart or playTrack does not bind again while
            // this connection is pending.
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track change and error broadcasts from the
        // audio service all go to AudioServiceReceiver.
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

        // Ringtone set and error broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, save, expand and error broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the last known state at once; onServiceConnected updates again when binding
        // completes.
        updateNowPlaying();
    }

    /**
     * Saves the playlist, stops background sync, unbinds both services, unregisters the receivers
     * and resets view references and animations, undoing onStart step by step.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio461180_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending also counts, so a connection that has not completed yet is still unbound.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next update finds the views again.
        titleView = null;
        seekBar = null;
        stopBlink();

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev717264.app887920.R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into UI updates; every broadcast is dropped unless the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for playlists we are not playing.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the service's text and the pause button and resets position
                    // to 0:00 before playback begins.
                    case Preparing: {
                        // Set preparing text.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the once-a-second poll.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows play and starts the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    // Stopped resets position and buttons and blanks a real title, leaving the
                    // no_track placeholder in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev717264.app887920.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates arrive in milliseconds, the unit the seek bar and TimeFormatter
                // use throughout this class.
                if (seekBar == null) {
                    return;
                }
                String nowPlayingText = "";

                int position = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                nowPlayingText = TimeFormatter.formatTime(position);

                setCurrentTime(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a new text blanks the title unless
                // it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev717264.app887920.R.string.no_track);
                } else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast with no message leaves
                // it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with files on disk and with current playback, off the UI
     * thread. It returns whether any entry changed so that onPostExecute can redraw the list only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Integer,Boolean> {
        /**
         * Assigned right after construction in cacheConnection and read by doInBackground and
         * onPostExecute.
         */
        Audio461180 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Sync cache states with the playlist and the current playback.
            final Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return changed;
            }

            // hasCachedFile is only consulted while NetworkState.isAvailable() is true; otherwise
            // each cached file counts as absent in the checks below.
            boolean cacheUsable = NetworkState.isAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean isSame = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, currentItem is AudioItem.empty() and
                // isSame is false, so no row is treated as current.
                AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count ; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);

                    // Only uris the cache service already knows are checked; other rows are left
                    // alone.
                    if (activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        // A downloaded flag whose file cannot be found is cleared; a DOWNLOADED
                        // state without the flag is either confirmed with the flag or reset to
                        // NONE when the file is missing.
                        if (cacheItem.downloaded) {
                            boolean hasCachedFile = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                            if (!hasCachedFile) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasCachedFile = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                            if (hasCachedFile) {
                                // Downloaded, so persist it.
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                // Downloaded file is missing, so reset its state.
                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With downloading allowed and the item QUEUED, the download is started;
                        // otherwise a PLAYING or STREAMING mark on any row other than the current
                        // track of this playlist becomes STOPPED.
                        if (!downloadAllowed || state != CacheItem.CacheState.QUEUED) {
                            // Stop items marked playing or streaming that aren't the current track.
                            boolean isPlayingOrStreaming = (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING);
                            if (isPlayingOrStreaming && (!isSame || !isCurrent)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        } else {
                            // Can download and item is queued, so start downloading it.
                            if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        }
                    }

                    // If track matches current, update state based on current playing or paused.
                    if (isCurrent && isSame) {
                        // The current track is marked STREAMING or PLAYING while the service
                        // plays, or PAUSED while paused; a stopped service leaves its state as is.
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
            } else {
                // Without a service only the file checks run, since no row can be known to be
                // playing.
                int count = playlist.size();
                for (int i = 0; i < count ; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            boolean hasCachedFile = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                            if (!hasCachedFile) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasCachedFile = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                            if (hasCachedFile) {
                                // Downloaded, so persist it.
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                // Downloaded file is missing, so reset its state.
                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }
            if (!changed || activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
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
     * Installs playlists that the manager finished loading or expanding, starts an expansion when
     * nothing could be loaded, and stops refresh progress when expanding ends in success or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isSame is computed against the old playlist before it is replaced: true when the
            // service has no playlist or holds this same playlist, and then the new instance is
            // handed to it.
            if ("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the audio service has no playlist or is playing this one.
                boolean isSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curPlaylist = Audio461180_PlaylistManager.getCurrentPlaylist();

                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist carries the current track into the new instance before
                    // the service gets it.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading stores the playlist with the applied modes.
                    savePlaylistState();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Done after the service hand-over so the controls read the service's state
                    // for the new instance.
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the audio service has no playlist or is playing this one.
                boolean isSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as the load case, except that no save is started here, since the
                // expand request already asked for SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curPlaylist = Audio461180_PlaylistManager.getCurrentPlaylist();

                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops even when the manager has no playlist to give.
                stopRefreshProgress();
            } else if ("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887920.Audio461180.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error broadcast with no status extra is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        // Expansion failed, so we stop refresh progress.
                        stopRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

}
