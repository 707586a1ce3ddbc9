/*
 * Drives AudioService directly through Robolectric's service controller with a three-track
 * playlist of bundled tones. Each tone is given a length by the media player shadow, so advancing
 * the main looper clock plays tracks to their end. Commands go in as start intents and every
 * broadcast the service sends is recorded as a short event string. Tests then compare those
 * events, the service's state and its foreground notification, covering play, pause, seek, skip,
 * stop, repeat and shuffle at the end of the list, a failed prepare, and a playlist loaded through
 * the playlist manager.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test gets a fresh service, playlist and event list from setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final String FOLDER = "Audio461187/playlist_16";
    private static final String OWNER = P + "Audio461187";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    /** As the host would, gives each shipped tone its length (tone_N lasts N seconds). */
    private DataSource tone(int n) throws IOException {
        // The descriptor is only needed to build the data source and is closed when the block
        // ends.
        try (AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/tone_" + n + ".ogg")) {
            return DataSource.toDataSource(fd);
        }
    }

    @Before
    public void setUp() throws IOException {
        for (int n = 1; n <= 3; n++) {
            // Duration 1000 * n ms with no preparation delay, so tone_2 lasts 2000 ms, the value
            // getDuration reports once it plays.
            ShadowMediaPlayer.addMediaInfo(tone(n), new ShadowMediaPlayer.MediaInfo(1000 * n, 0));
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the action's suffix, such as "STATE_CHANGED".
                String name = intent.getAction().substring((P + "broadcast.").length());
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A position change records the seek position, or -1 if the extra is missing,
                // giving "POSITION_CHANGED:500" after a seek to 500.
                if (name.equals("POSITION_CHANGED")) extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                // Events with neither extra are recorded by name alone.
                events.add(extra == null ? name : name + ":" + extra);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder exposes the service object, so tests call its methods while start commands go
        // through the controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        playlist = threeTones();
        service.setPlaylist(playlist);
    }

    private static Playlist threeTones() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER, null);
        expander.folder = FOLDER;
        expander.ownerClassName = OWNER;
        // Indices 0, 1 and 2 are Low, Middle and High tone, lasting one, two and three seconds.
        return expander.addTracks(new String[] {"tone_1.ogg", "tone_2.ogg", "tone_3.ogg"},
                new String[] {"Low tone", "Middle tone", "High tone"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
    }

    private void send(String action) {
        send(new Intent(P + "audio.action." + action, null, context, AudioService.class));
    }

    private void send(Intent intent) {
        // Each start command gets a new start id, counting up from 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs the work the command posted, so its broadcasts are recorded before the test checks
        // them.
        idle(0);
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private static void idle(int millis) {
        // Advances the clock and runs main looper tasks due within that time, including the end of
        // a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsTrackTwoInTheForegroundWithItsTitle() {
        play(1);
        // Starting a track broadcasts the track change, the new text and both states, in this
        // order.
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertEquals("Middle tone", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(OWNER, shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pausesResumesSeeksSkipsAndStops() {
        play(0);
        send("PAUSE");
        assertTrue(service.isPaused());
        events.clear();
        play(0);
        // Resuming the same track only reports Playing again, with no track change.
        assertEquals(asList("STATE_CHANGED:Playing"), events);
        service.seekTo(500);
        idle(0);
        // Index 1, since index 0 holds the Playing event from resuming.
        assertEquals("POSITION_CHANGED:500", events.get(1));
        assertEquals(500, service.getCurrentPosition());
        send("NEXT");
        assertEquals("Middle tone", title());
        send("PREVIOUS");
        assertEquals("Low tone", title());
        assertTrue(service.isPlaying());
        send("STOP");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTheLastTrackFollowsTheRepeatMode() {
        play(2);
        // Three seconds is the whole of the last tone; with the repeat mode the service starts
        // with, it stops at the end.
        idle(3000);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(3000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // One second ends tone_1; with ONE_TRACK the same track starts again with the full event
        // sequence.
        idle(1000);
        assertEquals("Low tone", title());
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
    }

    @Test
    public void shufflePicksAnotherOrderAfterTheLastTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String order = asList(playlist.getItemUri(0), playlist.getItemUri(1), playlist.getItemUri(2)).toString();
        // Plays the last track to its end until the order changes, at most 40 times so a run of
        // unchanged orders cannot loop forever.
        for (int i = 0; i < 40 && order.equals(asList(playlist.getItemUri(0), playlist.getItemUri(1),
                playlist.getItemUri(2)).toString()); i++) {
            play(2);
            idle(service.getDuration());
        }
        assertNotEquals(order, asList(playlist.getItemUri(0), playlist.getItemUri(1), playlist.getItemUri(2)).toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToPrepareReportsAnErrorAndStops() throws IOException {
        // Makes opening tone_2 throw, so preparing it fails.
        ShadowMediaPlayer.addException(tone(2), new IOException("unreadable"));
        play(1);
        // The first two events, track change and text, are skipped.
        assertEquals(asList("STATE_CHANGED:Preparing", "STATE_CHANGED:Stopped", "ERROR:Unable to play Middle tone"),
                events.subList(2, 5));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItThroughTheManager() throws IOException {
        Playlist saved = threeTones();
        saved.id = "saved";
        new Playlist.PlaylistLoader(saved).save(context, "Audio461187_playlist.json");
        Intent load = Audio461187_PlaylistManager.createLoadIntent(context, "Audio461187_playlist.json");
        // The service holds another playlist, so the id "saved" makes it show the given text and
        // start the attached load intent instead of playing.
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.TITLE", "Waiting for the high tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("Waiting for the high tone", service.getNowPlayingText());
        // No track change is broadcast until the playlist arrives.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing"), events);

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Runs the playlist manager by hand on the intent the service started; it hands the loaded
        // playlist back, and the service then plays index 2.
        Robolectric.buildIntentService(Audio461187_PlaylistManager.class, started).create().get().onHandleIntent(started);
        idle(0);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("High tone", title());
        assertTrue(service.isPlaying());
    }
}
