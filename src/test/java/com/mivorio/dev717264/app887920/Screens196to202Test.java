package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/**
 * Audio461196, 461198 and 461202, each opened from the launcher's list. The test plays the host:
 * it runs the services the screen starts, and the stand-in server (at the port of the track
 * arrays) serves the tones, the playlist file and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens196to202Test {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final Class<?>[] SCREENS = {Audio461196.class, Audio461198.class, Audio461202.class};
    private static final String[] FOLDERS = {"Audio461196/playlist_22", "Audio461198/playlist_23", "Audio461202/playlist_26"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private StreamServer server;
    private ServiceController<AudioService> audio;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        server.start(Uri.parse(app.getString(R.string.stream_server_url)).getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create();
        for (String action : asList("audio.action.START", "audio.action.PLAY")) {
            Intent bind = new Intent(P + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
        }
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
        // As the host would, gives each tone (asset and served copy) its length: tone_N lasts N s.
        for (String folder : FOLDERS) {
            for (int n = 1; n <= 2; n++) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000 * n, 0);
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/tone_" + n + ".ogg")) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), info);
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(remote(folder, n))), info);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String remote(String folder, int n) {
        return "http://127.0.0.1:8941/files/" + folder + "/tone_" + n + ".ogg";
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services the screen started, as the host would; keeps the others' intents. */
    private void runServices() throws Exception {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service == FileDownloader.class) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(intent, 0, 1);
            } else if (service.getSimpleName().endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                otherServices.add(intent);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the screen's entry in the launcher and opens the screen with the intent it sends. */
    private void open(Class<?> screenClass) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        int index = asList(app.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screenClass.getName());
        launcher.onItemClick(null, null, index, index);
        controller = Robolectric.buildActivity(screenClass.asSubclass(Activity.class),
                shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    private void restart(Class<?> screenClass) throws Exception {
        controller.pause().stop().destroy();
        runServices();
        open(screenClass);
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String playing() {
        AudioItem item = audio.get().getCurrentItem();
        return audio.get().getPlaybackState() + " " + (item != null ? item.title : null);
    }

    /** Long-presses the row, as the platform builds its context menu, and picks the group's entry. */
    private boolean select(int row, int group) throws Exception {
        return select(row, group, true);
    }

    private boolean select(int row, int group, boolean run) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                if (run) runServices();
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            assertEquals(asList("Bell tone", "Remote tone", "Live tone", "Bell tone (1 s)", "Drone tone (2 s)"), rows());
            assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            list().findViewHolderForAdapterPosition(0).itemView.performClick();
            runServices();
            assertEquals("Playing Bell tone", playing());
            click(R.id.next);
            assertEquals("Playing Remote tone", playing());
            assertEquals("Remote tone", text(R.id.track_title));
            click(R.id.prev);
            assertEquals("Playing Bell tone", playing());
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
            idle(0);
            assertEquals(600, audio.get().getCurrentPosition());
            click(R.id.pause);
            assertEquals("Paused Bell tone", playing());
            View time = screen.findViewById(R.id.time_current);
            int before = time.getVisibility();
            idle(500);
            assertNotEquals(before, time.getVisibility());
            click(R.id.play);
            assertEquals("Playing Bell tone", playing());
            click(R.id.pause);
        }
    }

    @Test
    public void autoPlayTrackOfTheIntentPlaysOnceThePlaylistIsThere() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            controller = Robolectric.buildActivity(screenClass.asSubclass(Activity.class),
                    new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
            screen = controller.get();
            runServices();
            assertEquals("Playing Remote tone", playing());
            // Stopped from the options menu, so the next screen finds the service stopped.
            shadowOf(screen).clickMenuItem(R.id.stop);
            runServices();
            assertEquals("Stopped Remote tone", playing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            click(R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            restart(screenClass);
            click(R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
        }
    }

    @Test
    public void sharesAndSetsSoundsThroughSetRingtoneService() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            open(SCREENS[s]);
            select(1, 4);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + remote(FOLDERS[s], 2)));
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(0, 3);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            select(2, 3);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            otherServices.clear();
            select(0, 2);
            Intent set = otherServices.get(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(FOLDERS[s], set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals("Bell tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackTellsThereIsNone() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(P + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND",
                    shadowOf(app).peekNextStartedService().getAction());
            runServices();
            assertEquals(5, rows().size());
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    private String trackInfo(int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog. Removing it first makes the host prepare it as Android does.
        screen.removeDialog(2);
        select(row, 6);
        idle(0);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        String eol = System.getProperty("line.separator");
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            assertEquals("Bell tone", trackInfo(0));
            assertEquals("Remote tone", trackInfo(1));
            assertEquals("Live tone" + eol + eol + "tone", trackInfo(2));
            TextView shoutcast = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            assertTrue(shoutcast.getText().toString().startsWith(app.getString(R.string.metadata_status_online)));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void downloadsPlaysTheDownloadCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            open(SCREENS[s]);
            String uri = remote(FOLDERS[s], 2);
            assertTrue(select(1, 11, false));
            // The player plays the downloaded copy; the host knows its length.
            File file = new File(cache.getPath(uri));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
            waitFor(() -> cache.isDownloaded(uri) && playing().equals("Playing Remote tone"));
            assertTrue(file.exists());
            click(R.id.pause);
            assertTrue(select(1, 19));
            waitFor(() -> !cache.isDownloaded(uri));
            assertFalse(file.exists());
            // Cancelled before the downloader has run: it stops before the first byte.
            assertTrue(select(1, 12, false));
            assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
            assertTrue(select(1, 13));
            waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.isDownloaded(uri));
        }
    }
}
