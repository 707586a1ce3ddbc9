/*
 * onStartCommand turns each action into play, pause or stop. play builds a new MediaPlayer for
 * every track and prepares it asynchronously, and the listener callbacks then start playback, move
 * on after a track ends or report a failure. setState copies each state into the playlist,
 * broadcasts it and switches the foreground notification. A PLAY naming a playlist that is not yet
 * loaded waits in autoResume, pendingPlaylistId and pendingTrackIndex until the static hooks,
 * reached through runningService, post the loaded playlist to the main thread.
 */
package com.mivorio.dev717264.app887920;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over with setPlaylist: assets from the
 * playlist's folder, files and URLs, one at a time through a MediaPlayer. Screens bind with the
 * START action, send PLAY, PAUSE, STOP, PREVIOUS and NEXT with startService, and follow the local
 * broadcasts it sends. While a track plays the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name() in EXTRA_STATE, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev717264.app887920.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev717264.app887920.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev717264.app887920.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev717264.app887920.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev717264.app887920.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887920.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev717264.app887920.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887920.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev717264.app887920.extra.TITLE";
    private static final String EXTRA_STATE = "com.mivorio.dev717264.app887920.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev717264.app887920.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev717264.app887920.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the hooks that the playlist managers call on their worker thread. */
    private static volatile AudioService runningService;

    /**
     * Set to 0 by the screens whenever they hand over a playlist or send a request; counts the
     * tracks that failed to play since.
     */
    public int retryCount;

    /**
     * Bound to the main looper, so the static hooks change fields on the same thread as
     * onStartCommand and the MediaPlayer callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** True while a PLAY waits for the playlist manager to load the playlist it names. */
    private boolean autoResume;
    private String pendingPlaylistId;
    /**
     * The index from the waiting PLAY, used once the matching playlist arrives.
     */
    private int pendingTrackIndex;

    /** Plays the waiting track when the playlist that a PLAY asked for was loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The instance is captured once, so the posted task acts on the service that was running
        // when the hook was called.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist with another id, or one arriving after autoResume was cleared, is
                    // ignored. Example: a PLAY for "b" waits, then "a" arrives and nothing plays;
                    // "b" arrives and its track starts.
                    if (service.autoResume && playlist != null && TextUtils.equals(playlist.id, service.pendingPlaylistId)) {
                        service.autoResume = false;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /** The replaced playlist is let go when the service holds it and plays nothing. */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // An identity check: another object with the same id does not count as the
                    // held playlist.
                    if (service.playlist == playlist && service.isStopped()) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the hooks do nothing while no service exists.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on, and the foreground notification needs
        // this one there.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch, and the service just returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, the held playlist's current index is used, or 0 when no
            // playlist is held.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The wait path runs only when the PLAY names a different playlist than the one held,
            // and it also carries the intent that loads it.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track plays once the manager delivers the playlist to onPlaylistLoaded.
                releasePlayer();
                autoResume = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                currentItem = null;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                // Preparing is broadcast while the list loads, with the requested title as the
                // now-playing text.
                setState(PlaybackState.Preparing);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A load intent that can no longer be sent ends the wait as a failed track.
                    fail(e.toString());
                }
            } else if (state == PlaybackState.Paused && playlist != null && trackIndex == playlist.getCurrentIndex()
                    && AudioItem.areSame(playlist.getItem(trackIndex), currentItem)) {
                // Resumes without preparing again, but only when the index and the item (same uri
                // and title) still match; otherwise play restarts the track from the beginning.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE during Preparing, Paused or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.moveToPrevious();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Starts the track at index from the beginning; an index outside the playlist plays nothing. */
    private void play(int index) {
        // An invalid request leaves the current player and state as they are.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer exists at a time, so the old one is released before the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED goes out before the title and the Preparing state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with an
                // empty folder the uri is used alone.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd);
                } finally {
                    // Closed right after setDataSource, also when that call throws.
                    fd.close();
                }
            } else {
                String localCopy = getLocalCopy(currentItem.uri);
                // A downloaded copy is played instead of the network URL when the owner's cache
                // has one.
                player.setDataSource(this, Uri.parse(localCopy != null ? localCopy : currentItem.uri));
            }
            player.prepareAsync();
        } catch (IOException e) {
            // Only a failure to open or set the source ends here; failures during preparation
            // arrive in onError.
            fail(getString(R.string.audio_player_unable_to_play, currentItem.title));
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Counts every failed track until a screen resets the counter.
        retryCount++;
        // Stopped clears the screens' title line, so the error is told after it.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Repeat one plays the track again. Otherwise the next track plays; after the last one, repeat
     * all starts over (in a new order when shuffling) and repeat off stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Without a playlist the index is -1, and the service simply stops.
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        if (index == -1) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
        } else if (index < playlist.size() - 1) {
            play(index + 1);
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            // The list is reshuffled before index 0 plays again, so each round has a new order.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            play(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.audio_player_unable_to_play, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type extra is always 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Each Playing state rebuilds the notification with the current title. Any other state
            // leaves the foreground and removes the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        // A null title becomes "", so receivers never get a null text.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** A tap on the notification reopens the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // The screen is named by the playlist's owner class; SINGLE_TOP reuses it when it is
            // already on top, and the extra tells it where the tap came from.
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and FLAG_UPDATE_CURRENT keep one PendingIntent whose extras are
            // replaced each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public void setPlaylist(Playlist playlist) {
        // Does not stop or restart the current track; the new list is used from the next play
        // call.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track plays from the network, not from its downloaded copy. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isDownloadable() && getLocalCopy(currentItem.uri) == null;
    }

    /**
     * The downloaded copy of a track, from the cache of the screen that owns the playlist
     * (registered by AudioCacheService as "AudioNNN_cache.dat"); null when it has none.
     */
    private String getLocalCopy(String uri) {
        if (playlist == null || playlist.ownerClassName == null) {
            return null;
        }
        // Example: owner "com.mivorio.dev717264.app887920.Audio461210" gives "Audio461210", so the
        // cache looked up is "Audio461210_cache.dat".
        String screen = playlist.ownerClassName.substring(playlist.ownerClassName.lastIndexOf('.') + 1);
        AudioCacheMap cache = AudioCacheService.getCache(screen + "_cache.dat");
        if (cache == null || !cache.isDownloaded(uri)) {
            return null;
        }
        // Built from the cache directory and the stored file name, and used only if that file
        // still exists.
        File file = new File(cache.getDirectory(), cache.getFileName(uri));
        return file.isFile() ? file.getPath() : null;
    }

    /** True when a track is prepared, playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** In ms; -1 while no track is prepared. */
    public int getDuration() {
        // Also -1 while Preparing or Stopped, when the player is not ready or is gone.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms; -1 while no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek outside Playing or Paused is dropped without a broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these return OFF and SEQUENTIAL, and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False drops a PLAY that still waits for its playlist, so a handed-over list never starts by itself. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
