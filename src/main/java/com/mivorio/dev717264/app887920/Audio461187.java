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
 * Screen for one playlist. It is its own click listener for the player buttons and its own item
 * and context-menu listener for the rows, since refreshPlaylistView passes this three times to the
 * PlaylistAdapter it creates.
 */
public class Audio461187 extends com.mivorio.dev717264.app887920.MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and used by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /*
     * Receiver that listens for changes broadcast by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's local broadcasts that onStart registers for state,
         * now-playing text, position, track change and error actions. The branches call UI helpers
         * directly, relying on LocalBroadcastManager delivering on the main thread.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String strAction = intent.getAction();

            // Service events concern whatever playlist the service holds. When that is not this
            // screen's playlist, or the service is not bound yet, the broadcast is dropped so that
            // another screen's playback does not move these controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(strAction)) {
                String strState = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name, so the service must send the exact enum name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strState);
                switch (playbackState) {
                    // Paused keeps the play button visible and starts the current-time blink; the
                    // other three states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // onStop clears the cached seekBar, so a Stopped event after a restart
                        // looks the view up again before resetting progress.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(com.mivorio.dev717264.app887920.R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clears the title only when it does not already show the no_track text,
                        // which leaves that placeholder in place.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button appears as soon as preparation starts, before any audio is
                    // heard, and the time label goes back to 0:00.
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
                }
                // Any state change repaints every row so the rows redraw against the new state.
                // playlistView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(strAction)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar takes from the service's getDuration. The same value is
                    // formatted for the time label.
                    int seekPos = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a real title is replaced by an empty one, unless the title currently
                // shown is the no_track text, in which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev717264.app887920.R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(strAction)
                    && "com.mivorio.dev717264.app887920.broadcast.ERROR".equals(strAction)) {
                // Reached only for the ERROR action. A missing message leaves the current title
                // unchanged.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /*
     * Receiver that listens for changes broadcast by the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /*
     * Receiver that listens for changes broadcast by the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the results of load, expand, save and error requests sent to
         * Audio461187_PlaylistManager. The new playlist is read from the manager's static holder,
         * not from the intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String strAction = intent.getAction();

            // needToPlay is worked out before the playlist field is replaced, because
            // isSamePlaylist compares the service's playlist with the old field. It is true when
            // the service holds no playlist or holds this one.
            if ("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(strAction)) {
                // Service has loaded a playlist
                boolean needToPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so that the loaded playlist takes the user's
                // saved shuffle and repeat choices instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461187_PlaylistManager.getCurrentPlaylist();
                // A null holder leaves the current playlist and the views untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new object and carries over the playing index and
                    // state when the service already held the same playlist.
                    setAudioServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it back to cache
                    savePlaylist();

                    // When needToPlay holds, the service receives the same playlist again and its
                    // retry counter restarts at zero.
                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // After a reload while paused on this playlist, the time blink is restarted,
                    // because updateSeekBar does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(strAction)) {
                // No cached playlist was found, so get it from resources
                expandPlaylist();

            } else if ("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(strAction)) {
                // Same installation as PLAYLIST_LOADED but without a savePlaylist call, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean needToPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461187_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh spinner started by
                // expandPlaylist collapses either way.
                hideRefreshAction();
            } else if (!"com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(strAction)
                    && "com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.ERROR".equals(strAction)) {
                // Reached only for the ERROR action. PlaylistStatus.valueOf throws on a name that
                // is not a constant, and only ERROR_EXPANDING has an effect, which collapses the
                // refresh spinner.
                String status = intent.getStringExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

        /**
         * Called after the playlist field has been set to newPlaylist, so the identity test below
         * compares the service's playlist with the new object.
         */
        private void setAudioServicePlaylist(Playlist newPlaylist) {
            // If the service holds another playlist, carry its current track
            // and playback state over to the new playlist
            if (audioService != null && newPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepareComparison();
                    // If the service already holds this very object, no index needs carrying over.
                    // If it holds a different playlist, the method returns without calling
                    // setPlaylist, and the service keeps playing its own list.
                    if (!oldPlaylist.isSameObject(playlist)) {
                        if (!oldPlaylist.isSamePlaylist(newPlaylist)) return;
                        // Get current now playing index from old playlist
                        int oldNowPlayingIndex = oldPlaylist.getCurrentIndex();
                        // Does it match the item being played?
                        if (oldNowPlayingIndex == -1
                                || !AudioItem.areSame(oldPlaylist.getItem(oldNowPlayingIndex), audioService.getCurrentItem())) {
                            // Look for a match based on the item or its URL
                            AudioItem playingAudioItem = audioService.getCurrentItem();
                            // The old index is trusted only while it still points at the item the
                            // service is playing. Otherwise the playing item is searched for in
                            // the new playlist, first as an item and then by URI. Example: the
                            // service plays X, but index 3 of its playlist holds Y, so X is looked
                            // up in the new playlist and, if found at 5, index 5 becomes current.
                            if (playingAudioItem != null) {
                                oldNowPlayingIndex = newPlaylist.indexOf(playingAudioItem);
                                if (oldNowPlayingIndex == -1) {
                                    oldNowPlayingIndex = newPlaylist.indexOfUri(
                                            playingAudioItem.uri);
                                }
                            } else {
                                oldNowPlayingIndex = -1;
                            }
                        }
                        // A lookup that found nothing leaves -1, which isValidIndex rejects, so
                        // the new playlist keeps its own current index.
                        if (newPlaylist.isValidIndex(oldNowPlayingIndex)) {
                            newPlaylist.setCurrentIndex(oldNowPlayingIndex);
                        }
                    }
                    // Copies the live playback state so that the new playlist reports playing or
                    // paused like the one it replaces.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                // Also reached when the service held no playlist. The new one is then installed
                // with no index carried over.
                audioService.setPlaylist(newPlaylist);
                audioService.retryCount = 0;
            }
        }

    }

    /*
     * Receiver that listens for messages broadcast by the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String strAction = intent.getAction();

            if (!"com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(strAction)) {
                "com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(strAction);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the tracks of the
     * activity's playlist, returning Boolean true when it changed any record; onPostExecute then
     * repaints the list. cacheServiceConnection creates it and assigns activity before execute,
     * and onStop cancels it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio461187 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            final Playlist playlist = activity.playlist;
            // Needs both the playlist and the cache service. The activity's fields are read here
            // from the background thread.
            if (playlist != null && activity.audioCacheService != null) {

                boolean cachingAllowed = NetworkState.isAvailable();
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // playingAudioItem falls back to AudioItem.empty(), so isSameAs below has an
                    // item to compare with when the service plays another playlist.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        // Cancellation is checked once per item, so a cancel from onStop ends the
                        // loop at the next track.
                        if (this.isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingAudioItem);
                            // Cache handling
                            if (activity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // See if we need to verify caching for this item
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded is kept only when
                                    // NetworkState.isAvailable is true and the named file exists
                                    // in the cache directory; otherwise the flag is cleared.
                                    // Example: the cached file was removed, so setDownloaded(uri,
                                    // false) runs and result becomes true.
                                    boolean shouldKeep = cachingAllowed;
                                    if (shouldKeep) {
                                        shouldKeep = activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService
                                                        .getCacheDirectory(), cacheItem.fileName).exists();
                                    }
                                    if (!shouldKeep) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        result = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag is settled
                                    // either way: the flag is set if the file checks out, or the
                                    // state drops to NONE. Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheIsCurrent = cachingAllowed;
                                        if (cacheIsCurrent) {
                                            cacheIsCurrent = activity.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(
                                                    activity.audioCacheService
                                                            .getCacheDirectory(), cacheItem.fileName).exists();
                                        }
                                        if (cacheIsCurrent) {
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        } else {
                                            activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // See if we should start queued downloads
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (downloadsAllowed) {
                                    if (cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable()) {
                                            if (!item.trackType.isLiveStream()) {
                                                activity.audioCacheService.download(item.uri);
                                            }
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record left over from earlier
                                        // playback is marked STOPPED unless it belongs to the item
                                        // that the service is playing from this playlist.
                                        if (!isPlayingCurrentPlaylist || !isPlayingItem) {
                                            activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // The same clean-up of stale playback states runs when
                                    // downloads are not allowed.
                                    if (!isPlayingCurrentPlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Update cache state for the playing item, if it's in the current playlist
                            if (isPlayingCurrentPlaylist && isPlayingItem) {
                                // The playing item's record is set from the service: STREAMING
                                // when playing a stream, PLAYING when playing anything else,
                                // PAUSED when paused. In any other state, continue skips the write
                                // and leaves result as it was.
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
                                activity.audioCacheService.setState(uriString, cacheState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Cache handling
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        // Without a bound audio service, only the downloaded-flag checks run, and
                        // playback states in the records are left alone.
                        if (this.isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            // Cache handling
                            if (activity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // See if we need to verify caching for this item
                                if (cacheItem.downloaded) {
                                    boolean shouldKeep = cachingAllowed;
                                    if (shouldKeep) {
                                        shouldKeep = activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService
                                                        .getCacheDirectory(), cacheItem.fileName).exists();
                                    }
                                    if (!shouldKeep) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheIsCurrent = cachingAllowed;
                                    if (cacheIsCurrent) {
                                        cacheIsCurrent = activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService
                                                        .getCacheDirectory(), cacheItem.fileName).exists();
                                    }
                                    if (cacheIsCurrent) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed to Boolean; onPostExecute casts it back.
            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Repaints only when the pass changed a record and was not cancelled. The list view
            // and its adapter are checked for null first.
            if (!this.isCancelled() && (Boolean)result) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Builds the key "audio_event" on each call.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(com.mivorio.dev717264.app887920.R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev717264.app887920.R.string.Audio461187_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the "material" argument.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev717264.app887920.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A titleTextColor of -1 leaves toolbarColor and the controls panel unchanged. windowColor
     * goes to applyColorTheme in either case, where -1 means the colors are resolved from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int titleTextColor, final int windowColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            // Update player controls color
            LinearLayout musicControlsPanel = (LinearLayout) findViewById(com.mivorio.dev717264.app887920.R.id.music_controls);
            if (musicControlsPanel != null) {
                musicControlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(windowColor);
    }

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    static final private int TRACK_INFO_DIALOG = 2;
    static final private int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context-menu actions. onCreateItemContextMenu uses them as group ids, and
     * onContextItemSelected switches on getGroupId.
     */
    static final private int MENU_ITEM_SET_RINGTONE = 1;
    static final private int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    static final private int MENU_ITEM_SET_ALARM_SOUND = 3;
    static final private int MENU_ITEM_SHARE = 4;
    static final private int MENU_ITEM_TRACK_INFO = 6;
    static final private int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    static final private int MENU_ITEM_CACHE = 12;
    static final private int MENU_ITEM_KEEP = 13;
    static final private int MENU_ITEM_PLAY = 14;
    static final private int MENU_ITEM_PLAY_FROM_LIST = 15;
    static final private int MENU_ITEM_RESUME = 16;
    static final private int MENU_ITEM_STOP = 17;
    static final private int MENU_ITEM_RESET = 18;
    static final private int MENU_ITEM_DELETE = 19;

    /**
     * Request code for the system write-settings screen, answered in onActivityResult. The three
     * codes below go to requestPermissions as request codes and return in
     * onRequestPermissionsResult. They also select the ringtone type in requestRingtonePermission.
     */
    static final private int ACTIVITY_REQUEST_PERMISSION_CHECK = 50;
    static final private int REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_RINGTONE_SET = 1;
    static final private int REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_NOTIFICATION_SET = 2;
    static final private int REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_ALARM_SET = 3;

    /**
     * Bundle keys for track-info state kept across recreation by onSaveInstanceState and onCreate.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * Resolved in onCreate through FallbackTitle and used in the share text when a track gives no
     * description.
     */
    int colorTheme = -1;
    private int toolbarColor;

    /**
     * Request code and playlist position of a ringtone request that awaits a permission answer; -1
     * in both means none. pendingPermissionRequestType holds the position passed in as audioIndex.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionRequestType = -1;

    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string, and it
     * is saved under StatusText.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in serviceConnection. It is null until the first connection and again
     * after onDestroy.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * The screen's playlist. When the service holds the same playlist, serviceConnection replaces
     * this field with the service's object, so both share one index and one state.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread. It moves track-info results onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog. The trackInfo fields below hold the dialog's texts and scroll
     * offset so that onPrepareDialog can refill it and onSaveInstanceState can keep it.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo is true while the info dialog is up. pendingItem is the item whose info is
     * being fetched and metadataTask is the fetch in flight; both are cleared when the result
     * arrives or the progress dialog is cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Value recorded by TrackInfoLoadListener.onError. isNewHtml refuses a new fetch for an equal
     * value.
     */
    volatile String lastBadHtml;

    /**
     * Decided from the track resource arrays. It enables the refresh action, the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Requests track 0 to play once both a playlist and the service are present; serviceConnection
     * or refreshPlaylistView consumes it.
     */
    private boolean autoPlayPending;

    private TrackInfoLoader adHelper;

    /**
     * refreshMenuItem stays null until onCreateOptionsMenu keeps it. startProgressWhenReady
     * records a showRefreshAction call made before that, so the spinner starts once the menu
     * exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    private boolean needRefreshAction;


    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private boolean pausedForConfigChange;

    /**
     * serviceBound becomes true once connected. bindRequested becomes true once bindService is
     * called, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries and the toolbar share action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * On connection, the service's playlist and this screen's playlist are reconciled, and any
     * auto-play requested by the launching intent is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // The binder holds a reference whose get() can give null, which is why the steps below
            // test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            // Three cases. The service holds this same playlist, so its object is adopted and the
            // adapter points at it. It holds nothing, so it receives ours without auto-resume. Or
            // it holds a different non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    // The service already holds a playlist; check if it's the same one
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Nothing is loaded in the service, so set this playlist
                    // and don't auto-play
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
                // played once and then reset to -1, so a later reconnection does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Don't do it again
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is given its cache file names through mergeAndDelete and
     * setCacheFile, in that order. Only then is a sync task created, because that task reads
     * records through the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCacheFile("Audio461187_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio461187.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBound = false;
            adHelper = null;
        }
    };

    /**
     * Track index requested by the launching intent, or -1 for none. It is read only when the
     * activity starts without saved state.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item and wraps a non-empty one in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String songTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title Song, album A, no artist and year 1999 give Song (A, 1999). Album
                // A with artist B and no year give Song (A, B). A year alone gives Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", "+artist;
                        }
                        if (hasYear) {
                            title += ", "+year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", "+year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A shareable URI is appended after a space, for example Song (A, 1999) followed
                // by the item's URI.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                songTitle = title;
            } else {
                // Without a title the URI alone is used. Without either, the result is an empty
                // string.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    songTitle = audioItem.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to format string. An empty one stays
        // empty, so callers can put in their own fallback.
        return songTitle.length() == 0 ? "" : getString(com.mivorio.dev717264.app887920.R.string.listening_to, songTitle);
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; callers check write-settings access first. With the
     * permission, the chosen sound is set at once. Without it, the request uses menuId as its
     * request code, so onRequestPermissionsResult can map the answer back to the sound type.
     */
    private void requestRingtonePermission(final int menuId, final int audioIndex) {
        boolean granted;

        // Stored before anything else so the later permission callback knows which track and which
        // sound type were asked for.
        pendingPermissionRequestCode = menuId;
        pendingPermissionRequestType = audioIndex;

        int hasPermission3 = ContextCompat
                .checkSelfPermission(this, android.Manifest
                        .permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission3 != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        } else {
            granted = true;
        }

        if (granted) {
            // menuId selects the RingtoneManager type. A value outside the three codes does
            // nothing but still clears the pending request.
            switch (menuId) {
                case REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_RINGTONE_SET:
                    setAsRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_NOTIFICATION_SET:
                    setAsRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_ALARM_SET:
                    setAsRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionRequestType = -1;
        } else {
            // Do we show the rationale?
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest
                    .permission.WRITE_EXTERNAL_STORAGE);
            // The rationale appears when the platform reports that an explanation is due,
            // typically after an earlier refusal. Its positive button then requests with the
            // stored code, and any other answer drops the pending request.
            if (showRationale) {
                showPermissionDialog(getString(com.mivorio.dev717264.app887920.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio461187.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionRequestType = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuId);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the cached playlist file, passing maxAge in
     * milliseconds as the allowed age of the cache. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.action.LOAD", null, Audio461187.this,
                Audio461187_PlaylistManager.class);
        loadIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                        "Audio461187_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from the fetch callbacks. The task and the pending item are cleared at once. The
     * dialog work is posted to handler so it runs on the main thread, where the progress dialog is
     * removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                String info = "";
                // Identity test against the emptyStreamInfo object, which carries no data. Only a
                // real result adds the status lines.
                if (trackInfo != null && trackInfo != TrackInfo2.emptyStreamInfo()) {
                    String eol = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        // With a song title, the dialog title stacks both: item title Radio and
                        // song Tune give Radio, a blank line, then Tune.
                        trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // A non-zero status selects the online text, followed by listener counts,
                    // peak, maximum and bitrate, one per line.
                    info = getString(trackInfo.status != 0 ? com.mivorio.dev717264.app887920.R.string.metadata_status_online : com.mivorio.dev717264.app887920.R.string.metadata_status_offline) + eol;
                    info += getString(com.mivorio.dev717264.app887920.R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners) + eol;
                    info += getString(com.mivorio.dev717264.app887920.R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + eol;
                    info += getString(com.mivorio.dev717264.app887920.R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + eol;
                    info += getString(com.mivorio.dev717264.app887920.R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = info;
                // Artist, album and year are emptied so onPrepareDialog hides those sections, and
                // the scroll offset restarts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewHtml(audioItem.uri);
            }
        });
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with primaryColor. SEQUENTIAL
     * and any other value reset the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Set the shuffle option indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the mode on both the screen's playlist and the service's playlist, persists it and
     * shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the screen's playlist on every call.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports that its
                // order differs from the screen's playlist.
                boolean isSamePlaylist = playlist != null && servicePlaylist
                        .hasSameOrder(playlist);
                // Don't reshuffle a playlist with the same configuration
                if (!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the visual indicator
        updateShuffleIndicator(shuffleMode);
        // Update the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key that loadShuffleMode reads. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the repeat icon in primaryColor. Any other value falls
     * back to the look of OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Set the repeat option indicator
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set here is replaced after the switch by the SRC_IN
                    // filter with primaryColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R
                            .attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev717264.app887920.R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, persists it under REPEAT_MODE for
     * loadRepeatMode, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the visual indicator
        updateRepeatIndicator(repeatMode);
        // Update the preference
        SharedPreferences prefs = getPrefs();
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

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. The cancel
        // listener covers the back key and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The requested state counts only while the service plays this playlist, and exactly one
        // of the two buttons ends up visible. Example: isPlaying true while another playlist plays
        // shows the play button.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
     * True for a non-null value that differs from lastBadHtml. onPrepareDialog passes item URIs
     * here, so a value equal to the last recorded failure skips the live-stream fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // The steps of TrackInfoCallbackListener (the tag result): end the request, start the
    // dialog at the top, forget the pending item.
    void clearPendingTrackInfo() {
        metadataTask = null;
    }

    void bindTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoView() {
        pendingItem = null;
    }

    /**
     * Passes MetadataFetchTask results to the activity. A result goes to showTrackInfo. An error
     * with code -3 or -1 stores its html value in lastBadHtml; other codes are not stored.
     */
    final class TrackInfoLoadListener implements MetadataFetchTask.LoadCallback {
        private final Audio461187 owner;
        private final AudioItem item;

        TrackInfoLoadListener(Audio461187 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo2 result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int loadResult) {
            if (loadResult == -3
                    || loadResult == -1) {
                owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Opens the system screen that grants this package write-settings access. The answer returns
     * through onActivityResult, which resumes the stored request through requestRingtonePermission
     * when access was given.
     */
    private void requestWriteSettingsPermission(final int menuId, final int audioIndex) {
        pendingPermissionRequestCode = menuId;
        pendingPermissionRequestType = audioIndex;
        showPermissionDialog(getString(com.mivorio.dev717264.app887920.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_PERMISSION_CHECK);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionRequestType = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionRequestType = -1;
            }
        });
    }

    /**
     * One Toast is created and reused, so a new message updates the same toast. Empty or null text
     * shows nothing.
     */
    private void showToast(final String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int windowColor) {
        int primaryTextColor = windowColor;
        // -1 means no window color was supplied. primaryColor is then taken from the toolbar_theme
        // attribute and stays unchanged when the theme lacks that attribute.
        if (primaryTextColor == -1) {
            int accentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (accentTheme != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, accentTheme));
                primaryColor = primaryTextColor;
            }
        } else {
            primaryColor = primaryTextColor;
        }
        // secondaryColor starts equal to primaryColor and is derived from the toolbar theme when
        // that theme exists, so the indicators get a tint either way.
        secondaryColor = primaryColor;
        int accentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, accentTheme),
                    primaryColor);
        }

        // The views are looked up here instead of using the cached button fields, so the tint
        // applies even before those fields are set.
        ImageView playButton = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist, a valid position, not a
     * live stream, and telephony for the ringtone type. Each failure shows a toast. On success,
     * the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(final int pos, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev717264.app887920.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio; notification and alarm sounds are
                        // allowed without one.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    com.mivorio.dev717264.app887920.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev717264.app887920.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            com.mivorio.dev717264.app887920.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up lazily and caches it.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks pos as current, takes the row's item from the adapter and, when the service is known,
     * hands the service the playlist and sends the play action with TRACK_INDEX. Nothing is played
     * without an item or a service. playlistView must be set.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                .getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(pos);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent
                        .putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", pos);
                startService(playIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // If the connection is not up, binding with the play intent leads to
                // serviceConnection, which refreshes the seek bar; otherwise the bar is refreshed
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String ringtoneLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(com.mivorio.dev717264.app887920.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(com.mivorio.dev717264.app887920.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(com.mivorio.dev717264.app887920.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return ringtoneLabel;
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks and saved state
     * still see the text.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev717264.app887920.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible. It is started while
     * paused, and stopBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first run hides the label and the next run shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Starts an expansion of the track resources. A playlist built without tracks, carrying
     * folder, modes and owner class, goes into the manager's holder, and the EXPAND intent names
     * the four resource arrays and the file to save to afterwards. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio461187_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio461187/playlist_16";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio461187_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID",
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_files);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID",
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_titles);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_descriptions);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_types);
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                        "Audio461187_playlist.json");
        expandIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);

        // The refresh spinner runs until the receiver calls hideRefreshAction.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (playlistView == null) return;
        // The adapter is created once; later calls only swap its playlist. The scroll position
        // saved by saveListPosition is then restored.
        if (playlistView.getAdapter() == null) {
            playlistView
                    .setAdapter(new PlaylistAdapter(this, this,
                            this, playlist,
                            com.mivorio.dev717264.app887920.R.layout.audio_list_row_audio461187));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play waits until both the playlist and the service exist. It starts only when the
        // service is stopped, or paused on another playlist, and the request is consumed in every
        // case. Example: the service is paused on this playlist, so nothing plays and
        // autoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat choices. The list position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, then the playlist, then the service, then OFF.
     * loadRepeatMode returns null only when no preferences object is available, because a missing
     * entry defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same order as getRepeatMode, with SEQUENTIAL as both the default for a missing entry and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strMode = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored text is not a RepeatMode name. setRepeatMode stores
            // name(), so the two match.
            mode = Playlist.RepeatMode.valueOf(strMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strMode = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to the first row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;
        // Uses the first fully visible row and stores -1, meaning no row is fully visible, as 0.
        // The playlist's playback state and current index go into the same commit.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    private boolean isPlayingCurrentPlaylist() {
        // Gate for all service-driven UI updates: true only when the service is known and holds
        // the same playlist as this screen.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // From Android M on, changing system sounds needs the write-settings grant; earlier
        // versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE, as on a device without
        // a phone radio, does not.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Managed dialogs are built once per id until removeDialog drops them. Their content is filled
     * in onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        com.mivorio.dev717264.app887920.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(
                        this)
                        .setTitle(com.mivorio.dev717264.app887920.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the info dialog with OK or by cancelling clears
                            // showingTrackInfo, so it is not restored later.
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case GET_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev717264.app887920.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so its next showing is built anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings screen result is handled. With access granted and a stored
        // request, the flow moves on to the storage permission check; without access, the request
        // is dropped. super is called in all cases.
        switch (requestCode) {
            case ACTIVITY_REQUEST_PERMISSION_CHECK:
                if (Audio461187.this.canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1 && pendingPermissionRequestType != -1) {
                        requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionRequestType);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionRequestType = -1;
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
     * Sets up the controls and the list, restores track-info and refresh state, and then either
     * asks the playlist manager for a playlist or builds one directly from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev717264.app887920.R.string.Audio461187_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev717264.app887920.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev717264.app887920.R.layout.music_controls);
            // NO_ID as the inflated id lets the inflated root keep the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(com.mivorio.dev717264.app887920.R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // playlistView is used without a null check here and in several later methods, so the
        // layout must contain this view.
        playlistView = (RecyclerView) findViewById(com.mivorio.dev717264.app887920.R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = FallbackTitle.getTitleId(this);
        }

        // Set when track info was showing or being fetched before the restart
        boolean needDownload = false;

        // A showing info dialog or an unfinished fetch sets needDownload, which makes the load
        // below use a maximum age of 0.
        if (savedInstanceState != null) {
            needDownload = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = needDownload;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needDownload = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read from the intent only on a fresh start, so recreation after a
        // configuration change does not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not busy, an expandable set of tracks is loaded from the cached file,
        // and any other set is built at once from the four resource arrays. If it is busy, its
        // result arrives by broadcast, so only the refresh flags and the spinner are restored.
        if (!Audio461187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            com.mivorio.dev717264.app887920.R.array.Audio461187_track_types,
                            com.mivorio.dev717264.app887920.R.array.Audio461187_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!showingTrackInfo && !needDownload ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio461187/playlist_16";
                expander = expander.addTracks(this,
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_files,
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_titles,
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_descriptions,
                        com.mivorio.dev717264.app887920.R.array.Audio461187_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(this,
                                com.mivorio.dev717264.app887920.R.array.Audio461187_track_types,
                                com.mivorio.dev717264.app887920.R.array.Audio461187_track_files);
            }
            if (Audio461187_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(com.mivorio.dev717264.app887920.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the control colors from the theme until the toolbar swatch reports real
        // ones.
        applyColorTheme(-1);
    }

    private int displayRotation = -1;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu entries carry the track position as their item id and the action as their
        // group id (see onCreateItemContextMenu). The switch below therefore reads the action from
        // getGroupId and the track from getItemId. Changing one side without the other sends
        // actions to the wrong handler or the wrong track.
        int audioIndex = item.getItemId();
        if (audioIndex != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow one path. Without write-settings access
                // the settings screen opens first; with it, the storage permission check runs.
                case MENU_ITEM_SET_RINGTONE:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_RINGTONE_SET,
                                    audioIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_RINGTONE_SET,
                                    audioIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_NOTIFICATION_SET,
                                    audioIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_NOTIFICATION_SET,
                                    audioIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_ALARM_SET,
                                    audioIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_ALARM_SET,
                                    audioIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SHARE:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(audioIndex);
                            if (audioItem != null) {
                                String songTitle = describeTrack(audioItem);
                                // A track with no usable description is shared as the listening_to
                                // text around the fallback title.
                                if (songTitle.length() == 0) {
                                    songTitle = getString(com.mivorio.dev717264.app887920.R.string.listening_to, FallbackTitle.getTitle(this, colorTheme));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        songTitle);
                            } else {
                                Toast.makeText(
                                        this,
                                        com.mivorio.dev717264.app887920.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev717264.app887920.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            // This happens AFTER the context menu disappears,
                            // so the track info is fetched in onPrepareDialog()
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Both play actions start the chosen row through playTrack.
                case MENU_ITEM_PLAY_FROM_LIST:
                case MENU_ITEM_PLAY:
                    playTrack(audioIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the row is the current track of the playlist the service is
                // playing, and then sends the service's pause action.
                case MENU_ITEM_RESUME:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSamePlaylist(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(audioIndex);
                        if (sameTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent playIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case MENU_ITEM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSamePlaylist(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(audioIndex);
                        if (sameTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent playIntent = new Intent(audioService
                                    .getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // For the playing track, the service seeks to the start and any cached position is
                // reset. For another row, only the cached position is reset, and only while the
                // cache service is bound.
                case MENU_ITEM_RESET:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean sameTrack = playlist.isSamePlaylist(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(audioIndex);
                        if (sameTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            // If the track is also cached, reset its saved position, too
                            if (audioCacheService != null) {
                                String filename = playlist.getItemUri(audioIndex);
                                audioCacheService.setProgress(filename, 0);
                            }
                            refresh = true;
                        } else {
                            // Not the playing track, but reset any saved position
                            if (audioCacheService != null) {
                                String filename = playlist.getItemUri(audioIndex);
                                audioCacheService.setProgress(filename, 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            // Force the list to repaint
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloadable, non-live items are queued directly on the bound cache service, or
                // through a DOWNLOAD intent with AUTOPLAY false when the service is not bound.
                case MENU_ITEM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                                audioItem.uri);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev717264.app887920.extra.AUTOPLAY",
                                                false);

                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Calls cancelDownload on the cache service, which must be bound.
                case MENU_ITEM_KEEP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the downloaded copy, through the service when bound or through a DELETE
                // intent otherwise.
                case MENU_ITEM_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent removeIntent = new Intent(
                                        "com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeIntent
                                        .putExtra(
                                                "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                                audioItem.uri);
                                startService(removeIntent);
                            } else {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_ITEM_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Get notification ID for playback started notification
                            int notificationId = IdGenerator.nextId();

                            // Builds a PLAY intent for the audio service carrying the position,
                            // playlist id, manager prefs prefix, title and a pending reload of the
                            // playlist, then wraps it in a PendingIntent that the cache service
                            // fires later. Fresh ids from IdGenerator serve as request codes, so
                            // separate requests do not share one PendingIntent.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Set up intent for audio play task that will be triggered when download completes
                            final Intent playIntent = new Intent(
                                    "com.mivorio.dev717264.app887920.audio.action.PLAY", null, Audio461187.this,
                                    AudioService.class);
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                                            audioIndex);
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE",
                                            0);
                            if (currentPlaylist != null) {
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev717264.app887920.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                            }
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio461187_PlaylistManager
                                                    .getPrefsName());
                            if (title != null) {
                                if (!title.isEmpty()) {
                                    playIntent
                                            .putExtra(
                                                    "com.mivorio.dev717264.app887920.extra.TITLE",
                                                    title);
                                }
                            }
                            // Pass along a pending intent to reload the playlist
                            Intent loadIntent = Audio461187_PlaylistManager
                                    .createLoadIntent(Audio461187.this,
                                            "Audio461187_playlist.json");
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent notificationIntent = PendingIntent
                                    .getService(Audio461187.this, notificationId,
                                            playIntent, 0);

                            if (notificationIntent != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false,
                                            true, notificationIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "com.mivorio.dev717264.app887920.extra.FROM_URI",
                                                    audioItem.uri);
                                    downloadIntent
                                            .putExtra(
                                                    "com.mivorio.dev717264.app887920.extra.AUTOPLAY",
                                                    true);
                                    downloadIntent
                                            .putExtra(
                                                    "com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT",
                                                    notificationIntent);

                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        Audio461187.this,
                                        com.mivorio.dev717264.app887920.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups return true. An unknown group, or an item id of -1, falls through to
            // the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share action is pinned to the toolbar or removed. The refresh item is kept only
        // while needRefreshAction is true, and a spinner requested before the menu existed starts
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                com.mivorio.dev717264.app887920.R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev717264.app887920.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(com.mivorio.dev717264.app887920.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev717264.app887920.R.id.share);
        }

        if (needRefreshAction) {
            // Look for the refresh MenuItem in the menu
            refreshMenuItem = menu.findItem(com.mivorio.dev717264.app887920.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev717264.app887920.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(com.mivorio.dev717264.app887920.R.id.contentAdLayout));
    }

    /**
     * The info dialog is refilled from the trackInfo fields on each showing. Preparing the
     * progress dialog is what starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView == null) return;

                    // Load or reload the data into the dialog
                    TextView textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView
                                    .setText(
                                            getString(com.mivorio.dev717264.app887920.R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description each have a heading, a divider
                    // line and a text. Each group is shown with its text when the text is
                    // non-empty, and all three views are hidden otherwise.
                    View heading = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.artist_heading);
                    View line = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.album_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.year_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev717264.app887920.R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.description_heading);
                    line = trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev717264.app887920.R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(com.mivorio.dev717264.app887920.R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted because the new text is not laid out yet.
                                // trackInfoScrollY holds the offset saved by onSaveInstanceState,
                                // or 0 after showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_PROGRESS_DIALOG:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are fetched with MetadataFetchTask unless the URI matches the
                    // last recorded failure, in which case empty stream info is shown at once.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoLoadListener listener = new TrackInfoLoadListener(this, audioItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem,
                                    TrackInfo2.emptyStreamInfo());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallbackListener listener = new TrackInfoCallbackListener(this, audioItem);
                        // Asset tracks open a file descriptor under the playlist folder. Example:
                        // folder Audio461187/playlist_16 and uri a.mp3 open
                        // Audio461187/playlist_16/a.mp3, while a null or empty folder uses the uri
                        // alone. Other tracks are read through StreamInfoTask.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String filename = audioItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                String imagePath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + filename : filename;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(imagePath);

                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // When the open fails, the request is dropped and the progress
                                // dialog is removed through a posted runnable, which runs after
                                // this prepare call has returned.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after recreation without a fetch in
                    // progress, the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        // Refresh saves the list position before expanding, so refreshPlaylistView can scroll back
        // to it.
        switch (item.getItemId()) {
            case com.mivorio.dev717264.app887920.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev717264.app887920.R.id.share:
                String songTitle = "";
                // With a prepared service, the share text is its now-playing text, unless that is
                // the no_track string, plus the current item's shareable URI. Otherwise the
                // playlist's current item is described, and an empty result falls back to the
                // title from FallbackTitle.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                        songTitle = getString(com.mivorio.dev717264.app887920.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        songTitle = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (songTitle.length() == 0) {
                    songTitle = getString(com.mivorio.dev717264.app887920.R.string.listening_to, FallbackTitle.getTitle(this, colorTheme));
                }
                Intent intent = new Intent(
                        Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(intent);
                handled = true;
                break;
            case com.mivorio.dev717264.app887920.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices report unhandled, so the superclass also receives the item.
                handled = false;
                break;
            case com.mivorio.dev717264.app887920.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev717264.app887920.R.id.repeat_mode_off:
                // Repeat choices take effect only with a playlist; without one, the item goes to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev717264.app887920.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev717264.app887920.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev717264.app887920.R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService
                            .getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            case com.mivorio.dev717264.app887920.R.id.goto_current_track:
                Toast.makeText(this,
                        com.mivorio.dev717264.app887920.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        } // switch
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == com.mivorio.dev717264.app887920.R.id.play) {
            // PLAY
            if (audioService != null) {
                // Play hands the service this playlist, which may be null, and starts the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService
                        .getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist
                        .getCurrentIndex()
                        : 0;
                playIntent
                        .putExtra(
                                "com.mivorio.dev717264.app887920.extra.TRACK_INDEX",
                                trackIndex);
                playIntent
                        .putExtra(
                                "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE",
                                0);
                startService(playIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }

            return;
        } else if (id == com.mivorio.dev717264.app887920.R.id.pause) {
            // PAUSE
            if (audioService != null) {
                Intent playIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }

            return;
        } else if (id == com.mivorio.dev717264.app887920.R.id.stop) {
            // STOP
            if (audioService != null) {
                Intent playIntent = new Intent(audioService
                        .getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            return;
        } else if (id == com.mivorio.dev717264.app887920.R.id.prev) {

            // Previous and next go through the service while it plays this playlist. Otherwise
            // only the local current index moves and the rows repaint.
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        } else if (id == com.mivorio.dev717264.app887920.R.id.next) {
            // NEXT
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService
                        .getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(
                            Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev717264.app887920.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        } else if (id == com.mivorio.dev717264.app887920.R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev717264.app887920.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev717264.app887920.R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == com.mivorio.dev717264.app887920.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode2 = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with its own toast.
            switch (repeatMode2) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev717264.app887920.R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev717264.app887920.R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev717264.app887920.R.string.repeating_all_songs));
                    break;
            }
            return;
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry carries the action as group id and the row position as item id. The track
        // info entry needs an item, and the ringtone entry also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Set the context menu header
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_ITEM_TRACK_INFO, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev717264.app887920.R.string.audio_context_menu_title);
                }
                // Add menu items for ringtone
                if (showRingtoneOption && hasTelephony()) {
                    menu.add(MENU_ITEM_SET_RINGTONE, position, 0,
                            com.mivorio.dev717264.app887920.R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, position, 0,
                            com.mivorio.dev717264.app887920.R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(MENU_ITEM_SET_ALARM_SOUND, position, 0,
                            com.mivorio.dev717264.app887920.R.string.audio_context_menu_alarm_sound);
                }
                // Add menu item for sharing
                if (showShareOption) {
                    menu.add(MENU_ITEM_SHARE, position, 0, com.mivorio.dev717264.app887920.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position for restoreListPosition when the screen returns.
        saveListPosition();
        pausedForConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes before the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev717264.app887920.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int optionId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev717264.app887920.R.id.shuffle_mode_off
                        : com.mivorio.dev717264.app887920.R.id.shuffle_mode_on;
                MenuItem optionItem = shuffleSubmenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev717264.app887920.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                int optionId = com.mivorio.dev717264.app887920.R.id.repeat_mode_off;
                switch (repeatMode2) {
                    case OFF:
                        optionId = com.mivorio.dev717264.app887920.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = com.mivorio.dev717264.app887920.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = com.mivorio.dev717264.app887920.R.id.repeat_mode_all;
                        break;
                }
                MenuItem optionItem = repeatSubmenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // The request code is the menuId passed in requestRingtonePermission, so it selects the
        // sound type, and the position comes from pendingPermissionRequestType. The pending
        // request is cleared after every answer, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_RINGTONE_SET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_NOTIFICATION_SET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_SETTINGS_AND_FILES_FOR_ALARM_SET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable playlists are refreshed on restart. After an expansion the playlist is
        // expanded again; after a save, or with no playlist yet, the cache is loaded with a
        // 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461187_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED || playlist == null) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Always call the superclass method first
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change; onPause resets it.
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(outState);
        // pendingItem is saved so that a fetch in progress starts again after recreation.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO,
                    pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is absent, and restoring yields 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(com.mivorio.dev717264.app887920.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent. bindRequested keeps a second onStart from binding again
        // before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent playIntent = new Intent(
                    "com.mivorio.dev717264.app887920.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra(
                    "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so a failed bind leaves cacheServiceBound
            // false and onStop does not unbind.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }


        // Receivers are created and registered once per start. onStop unregisters them and nulls
        // the fields, so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar is refreshed at once. While the service is not bound yet, it shows the idle
        // state until serviceConnection refreshes it.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            // Only save if it's not already being saved or expanded
            if (!Audio461187_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding, because it calls into the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that lookups run again after the next start. Blinking stops
        // and the refresh spinner collapses.
        titleView = null;
        seekBar = null;
        stopBlink();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stop background tasks and release references, if any
        if (metadataTask != null) {
            // Any running metadata fetch is cancelled, and the references to the pending item and
            // the service are dropped before super.onDestroy.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private void stopBlink() {
        // Acts only when the time view has been looked up, and leaves the view visible even if the
        // blink had just hidden it.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView
                    .setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction() {
        // Defer until the refresh item exists
        boolean autoStart = true;
        // Once the menu is built, the refresh item's action view expands at once. Before that,
        // startProgressWhenReady makes onCreateOptionsMenu do it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            autoStart = false;
        }
        startProgressWhenReady = autoStart;
    }

    private void hideRefreshAction() {
        // Also clears any deferred start, so a spinner requested before the menu existed does not
        // start later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(com.mivorio.dev717264.app887920.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // When the service is prepared, the bar's maximum is the duration and its progress
                // the current position, and -1 from either call shows as 0:00. The title comes
                // from the service only when none is set or the title shows no_track.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null
                            || statusText == null
                            || statusText
                            .equals(getString(com.mivorio.dev717264.app887920.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    // While playing, progressRunnable is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, zero times, play button, no_track title, no blink and
                // a repaint of the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev717264.app887920.R.string.no_track));
                stopBlink();
                // Force the list to repaint
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist goes into the manager's static
     * holder before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev717264.app887920.Audio461187.PlaylistManager.action.SAVE", null, Audio461187.this,
                Audio461187_PlaylistManager.class);
        saveIntent
                .putExtra(
                        "com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME",
                        "Audio461187_playlist.json");
        Audio461187_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service or seek bar reference is gone, or when the service is
            // no longer playing.
            if (audioService == null) return;
            if (seekBar == null) return;

            // A -1 from getCurrentPosition is passed to the bar as is, while the label shows 0:00.
            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatTime(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };
}
