package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio461187Test {
    private static final String P = "com.mivorio.dev717264.app887920.";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio461187> controller;
    private Audio461187 screen;

    @Before
    public void setUp() throws Exception {
        Uri playlist = Uri.parse(app.getResources().getStringArray(R.array.Audio461187_track_files)[2]);
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        server.start(playlist.getPort());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As the host would, gives the served tones their length: tone_N lasts N seconds.
        for (int n = 2; n <= 3; n++) {
            Uri tone = playlist.buildUpon().path("/files/Audio461187/playlist_16/tone_" + n + ".ogg").build();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000 * n, 0));
        }
        player = bind(AudioService.class, P + "audio.action.START");
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As the host does for bindService: creates the service and hands its binder over. */
    private <T extends Service> ServiceController<T> bind(Class<T> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
        return service;
    }

    /** Taps the screen's entry in the launcher and opens the screen with the intent it sends. */
    private void open() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        int index = asList(app.getResources().getStringArray(R.array.activity_000_screens)).indexOf(Audio461187.class.getName());
        launcher.onItemClick(null, null, index, index);
        controller = Robolectric.buildActivity(Audio461187.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    /** Plays the host's part: runs the services that were started, and the main looper. */
    private void runServices() {
        idle(0);
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(next).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, 1);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        idle(100);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AudioService service() {
        return player.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        idle(100);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void rowMenu(int position, String entry) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                runServices();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    private MenuItem option(int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    private void clickOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensFromTheLauncherWithTheExpandedPlaylist() {
        open();
        assertEquals("Sixteenth tones", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("Live tone", text(row(1), R.id.row_title));
        assertEquals("Middle tone", text(row(2), R.id.row_title));
        assertEquals("High tone", text(row(3), R.id.row_title));
    }

    @Test
    public void tapPlaysTheRowAndTheControlsDriveIt() {
        open();
        row(2).performClick();
        runServices();
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Middle tone", text(controls, R.id.track_title));
        assertEquals("0:02", text(controls, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        idle(1000);
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() <= service().getCurrentPosition());
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle(0);
        assertTrue(service().getCurrentPosition() < 1000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        idle(600);
        assertTrue(shown != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("High tone", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Middle tone", service().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        clickOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        clickOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARow() {
        open();
        clickOption(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Mivorio Audio", send.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(2, "Share");
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Middle tone " + service().getPlaylist().getItemUri(2), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmSoundAsksForTheRightsThenSetsIt() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        rowMenu(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertEquals(new File("src/main/assets/Audio461187/playlist_16/tone_1.ogg").length(), copy.available());
        }
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        rowMenu(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(2, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", toast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refreshShowsTheSpinnerUntilThePlaylistIsExpanded() {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        clickOption(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    @Test
    public void rotatingKeepsThePositionAndTheModes() {
        open();
        click(R.id.indicator_repeat);
        list().scrollToPosition(3);
        idle(100);
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.configurationChange().visible().get();
        runServices();
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
    }
}
