/*
 * Tests the Audio461187 screen end to end through ScreenDriver's host. Each test opens the screen
 * and works it through row taps, control clicks, long-press menus, option items and a
 * configuration change. It then checks both the view text and the AudioService state reached
 * through host.audio. Steps that reach a service are followed by host.runServices before
 * asserting. setUp gives the middle tone's URL a known length in ShadowMediaPlayer, and the time
 * and seek checks rely on it.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio461187, opened from the launcher's list, with Host as the phone. */
@RunWith(RobolectricTestRunner.class)
public class Audio461187Test extends ScreenDriver {
    @Before
    public void setUp() {
        // The middle tone, served by the stand-in, lasts two seconds.
        Uri tone = Uri.parse(host.app.getString(R.string.stream_server_url) + "/files/Audio461187/playlist_16/tone_2.ogg");
        // MediaInfo(2000, 0) means a 2000 ms length with no preparation delay; formatTime turns
        // 2000 into 2 seconds, which is why the total time reads 0:02.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, tone), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private void open() throws Exception {
        open(Audio461187.class);
    }

    /**
     * The AudioService kept by the host; tests read playback state, position, modes and the
     * current item from it directly.
     */
    private AudioService service() {
        return host.audio.get();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private MenuItem option(int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    /**
     * Runs the services after the click, so a change that passes through a service can be asserted
     * at once.
     */
    private void clickOption(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runServices();
    }

    @Test
    public void opensFromTheLauncherWithTheExpandedPlaylist() throws Exception {
        // The first check leaves the screen before the playlist manager answers, yet the rows
        // already show the expanded playlist; a second open must show the same four rows and the
        // screen title.
        assertEquals(asList("Low tone", "Live tone", "Middle tone", "High tone"),
                rowsAfterLeavingBeforeTheManagerAnswers(Audio461187.class));
        open();
        assertEquals("Sixteenth tones", screen.getTitle().toString());
        assertEquals(asList("Low tone", "Live tone", "Middle tone", "High tone"), rows());
    }

    @Test
    public void tapPlaysTheRowAndTheControlsDriveIt() throws Exception {
        open();
        // Row 2 is the middle tone, the only item given a known length in setUp.
        row(2).performClick();
        host.runServices();
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Playing", text(row(2), R.id.row_state));
        assertEquals("Middle tone", text(controls, R.id.track_title));
        assertEquals("0:02", text(controls, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        Host.idle(1000);
        // After 1000 ms of idling, the bar must show at least 1000 and never more than the
        // service's position, so it may trail the player but never run ahead of it.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() <= service().getCurrentPosition());
        // A DPAD_LEFT key steps the seek bar back, and once the seek reaches the service its
        // position is below 1000 ms.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Host.idle(0);
        assertTrue(service().getCurrentPosition() < 1000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals("Paused", text(row(2), R.id.row_state));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time view changes visibility: after 600 ms it must differ from
        // the value read here, and playing again must make it visible.
        int shown = time.getVisibility();
        Host.idle(600);
        assertTrue(shown != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Next and prev each move one row from the middle tone, so the title goes to High tone and
        // back.
        click(R.id.next);
        assertEquals("High tone", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Middle tone", service().getCurrentItem().title);
        clickOption(R.id.stop);
        assertEquals("Stopped", text(row(2), R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() throws Exception {
        open();
        // Each indicator click answers with a toast; the first repeat click repeats the current
        // song and the second repeats all songs, then the menu item sets single repeat, which the
        // service reports as ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        clickOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Opening the screen again must restore shuffle and single repeat and show both as checked
        // menu items.
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        clickOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARow() throws Exception {
        open();
        clickOption(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Mivorio Audio", send.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row adds that row's title and the playlist's URI for index 2 to the fixed
        // text.
        longPress(2, "Share");
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Middle tone " + service().getPlaylist().getItemUri(2), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmSoundAsksForTheRightsThenSetsIt() throws Exception {
        // WRITE_SETTINGS is denied through app ops first, so confirming the dialog must open the
        // system screen that grants it before anything is written.
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        longPress(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op and returning RESULT_OK moves the flow on to the storage permission
        // request, which is granted by hand.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runServices();
        // The host keeps the ringtone intents in ringtoneIntents; the first one is run here by
        // building the IntentService and calling handleIntent directly.
        Robolectric.buildIntentService(SetRingtoneService.class, host.ringtoneIntents.get(0)).create().handleIntent();

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = host.app.getContentResolver().openInputStream(alarm)) {
            // Row 0 is the low tone, so the default alarm must point at a copy as long as
            // tone_1.ogg; available() is taken here as the full length of the copy.
            assertEquals(new File("src/main/assets/Audio461187/playlist_16/tone_1.ogg").length(), copy.available());
        }
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 1 is the live tone and is refused as a stream; after that, unmounting external
        // storage refuses the middle tone, and neither case leaves a ringtone intent with the
        // host.
        longPress(1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longPress(2, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", toast());
        assertTrue(host.ringtoneIntents.isEmpty());
    }

    @Test
    public void refreshShowsTheSpinnerUntilThePlaylistIsExpanded() throws Exception {
        open();
        // Without runServices, the menu click leaves the refresh action view expanded as a
        // spinner; it must collapse once the services have run and the four rows are back.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        host.runServices();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(4, rows().size());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        // Nothing has played in this test, so there is no current track to go to.
        clickOption(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    @Test
    public void rotatingKeepsThePositionAndTheModes() throws Exception {
        open();
        click(R.id.indicator_repeat);
        // Scrolled in the screen's own window, not the tall layout of list().
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(3);
        Host.idle(100);
        // Scrolling to row 3 must leave a fully visible first row past 0, so the scroll really
        // happened before rotating.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // The landscape qualifier and configurationChange recreate the activity; the new list must
        // start at the row recorded before, and the single repeat set by one indicator click must
        // still be checked.
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.configurationChange().visible().get();
        host.runServices();
        list = screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
    }
}
