package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/**
 * Audio461171, 461172 and 461174, each opened from the launcher's list. The services they start
 * run as the host runs them; the stand-in server (the port of the track arrays) serves the tones,
 * the playlist file and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens171to174Test {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final Class<?>[] SCREENS = {Audio461171.class, Audio461172.class, Audio461174.class};
    private static final String[] FOLDERS = {"Audio461171/playlist_1", "Audio461172/playlist_2", "Audio461174/playlist_4"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private StreamServer server;
    private ServiceController<AudioService> audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        server.start(Uri.parse(app.getString(R.string.stream_server_url)).getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        for (String action : asList("audio.action.START", "audio.action.PLAY")) {
            Intent bind = new Intent(P + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
        }
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
        for (String folder : FOLDERS) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/tone_1.ogg")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            DataSource remote = DataSource.toDataSource(app, Uri.parse(remote(folder)));
            ShadowMediaPlayer.addMediaInfo(remote, new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String remote(String folder) {
        return "http://127.0.0.1:8941/files/" + folder + "/tone_2.ogg";
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the playlist managers and the player the screen started; keeps the other intents. */
    private void runServices() throws Exception {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service.getSimpleName().endsWith("_PlaylistManager")) {
                IntentService manager = Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } else {
                otherServices.add(intent);
            }
        }
    }

    /** Taps the screen's entry in the launcher and opens the screen with the intent it sends. */
    private void open(Class<?> screenClass) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        List<String> screens = asList(app.getResources().getStringArray(R.array.activity_000_screens));
        int index = screens.indexOf(screenClass.getName());
        launcher.onItemClick(null, null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup();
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

    /** Long-presses the row, as the platform builds its context menu, and picks the group's entry. */
    private boolean select(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                runServices();
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            List<String> rows = rows();
            assertEquals(asList("Asset tone", "Remote tone", "Live tone"), rows.subList(0, 3));
            assertTrue(rows.get(3).startsWith("Tone ") && rows.get(4).startsWith("Tone "));
            assertEquals(5, rows.size());
            assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            list().findViewHolderForAdapterPosition(1).itemView.performClick();
            runServices();
            assertEquals("Remote tone", text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
            idle(500);
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            click(R.id.play);
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            assertEquals(1500, audio.get().getCurrentPosition());
            assertEquals("0:01", text(R.id.time_current));
            click(R.id.prev);
            assertEquals("Asset tone", text(R.id.track_title));
            click(R.id.next);
            assertEquals("Remote tone", text(R.id.track_title));
            click(R.id.pause);
            restart(screenClass);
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
            assertEquals(app.getString(R.string.listening_to, "Remote tone " + remote(FOLDERS[s])),
                    share.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            select(2, 3);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            otherServices.clear();
            select(0, 2);
            Intent set = otherServices.get(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(FOLDERS[s], set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals("Asset tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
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
        select(row, 6);
        idle(0);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        String eol = System.getProperty("line.separator");
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            System.err.println("DBG " + screenClass + " " + trackInfo(0) + " / " + ShadowDialog.getLatestDialog());
            System.err.println("DBG " + screenClass + " " + select(1, 6) + " / " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getShownDialogs());
            idle(10);
            java.lang.reflect.Field f = screenClass.getDeclaredField("trackInfoTitle"); f.setAccessible(true);
            java.lang.reflect.Field v = screenClass.getDeclaredField("trackInfoView"); v.setAccessible(true);
            System.err.println("DBG view " + ((View) v.get(screen)).findViewById(R.id.title_text) + " " + ((TextView)((View) v.get(screen)).findViewById(R.id.title_text)).getText() + " vs " + ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
            screen.showDialog(2);
            System.err.println("DBG after manual " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText());
            System.err.println("DBG " + f.get(screen) + " / " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText() + " " + ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Asset tone", trackInfo(0));
            assertEquals("Remote tone", trackInfo(1));
            assertEquals("Live tone" + eol + eol + "tone", trackInfo(2));
            TextView shoutcast = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            assertTrue(shoutcast.getText().toString().startsWith(app.getString(R.string.metadata_status_online)));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

}
