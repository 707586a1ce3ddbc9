package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio461178, 461180 and 461182, each opened from the launcher's list, with Host as the phone:
 * the stand-in server (the port of the track arrays) serves the tones and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens178to182Test extends ScreenDriver {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final Class<?>[] SCREENS = {Audio461178.class, Audio461180.class, Audio461182.class};
    private static final String[] FOLDERS = {"Audio461178/playlist_8", "Audio461180/playlist_10", "Audio461182/playlist_11"};

    private String remote(String folder) {
        return host.app.getString(R.string.stream_server_url) + "/files/" + folder + "/tone_2.ogg";
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            assertEquals(asList("Asset tone", "Remote tone", "Live tone", "Tone 440 Hz (1 s)", "Tone 523 Hz (2 s)"), rows());
            assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            row(1).performClick();
            host.runServices();
            assertEquals("Remote tone", text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getPlaybackState());
            Host.idle(500);
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            Host.idle(500);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            click(R.id.play);
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            Host.idle(0);
            assertTrue(screenClass.getSimpleName(), host.audio.get().getCurrentPosition() >= 1500);
            assertEquals("0:01", text(R.id.time_current));
            click(R.id.prev);
            assertEquals("Asset tone", text(R.id.track_title));
            click(R.id.next);
            assertEquals("Remote tone", text(R.id.track_title));
            click(R.id.pause);
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            click(R.id.indicator_shuffle);
            assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            open(screenClass);
            click(R.id.indicator_repeat);
            assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
            assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
        }
    }

    @Test
    public void sharesAndSetsSoundsThroughSetRingtoneService() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            select(1, 4);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(host.app.getString(R.string.listening_to, "Remote tone " + remote(FOLDERS[asList(SCREENS).indexOf(screenClass)])),
                    share.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            select(2, 3);
            assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            host.ringtoneIntents.clear();
            select(0, 2);
            Intent set = host.ringtoneIntents.get(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("Asset tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackTellsThereIsNone() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(P + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND",
                    shadowOf(host.app).peekNextStartedService().getAction());
            host.runServices();
            assertEquals(5, rows().size());
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    private String trackInfo(int row) throws Exception {
        // A device prepares a managed dialog on every showDialog; Robolectric's only when it creates
        // it, so the info dialog of the previous row is removed first.
        screen.removeDialog(2);
        select(row, 6);
        Host.idle(0);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        String eol = System.getProperty("line.separator");
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            assertEquals(screenClass.getSimpleName(), "Asset tone", trackInfo(0));
            assertEquals(screenClass.getSimpleName(), "Remote tone", trackInfo(1));
            assertEquals("Live tone" + eol + eol + "tone", trackInfo(2));
            TextView shoutcast = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            assertTrue(shoutcast.getText().toString().startsWith(host.app.getString(R.string.metadata_status_online)));
        }
    }

    @Test
    public void downloadsPlaysAfterDownloadingCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            open(SCREENS[s]);
            String uri = remote(FOLDERS[s]);
            select(1, 12);
            host.waitFor(() -> host.cache.isDownloaded(uri));
            select(1, 19);
            host.waitFor(() -> !host.cache.isDownloaded(uri) && !new File(host.cache.getPath(uri)).exists());
            select(1, 11);
            host.waitFor(() -> host.audio.get().isPlaying());
            assertTrue(host.cache.isDownloaded(uri));
            assertEquals("Remote tone", text(R.id.track_title));
            String other = item(3).uri;
            select(3, 12, false);
            select(3, 13);
            host.waitFor(() -> host.cache.getItem(other).state == CacheItem.CacheState.CANCELLED);
            click(R.id.pause);
            select(1, 19);
        }
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgainWhile182ToastsEachFailure() throws Exception {
        int port = Uri.parse(host.app.getString(R.string.stream_server_url)).getPort();
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            host.server.stop();
            if (screenClass != Audio461182.class) {
                assertEquals("Live tone", trackInfo(2));
                assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
                host.server.start(port);
                assertEquals("Live tone", trackInfo(2));
            } else {
                select(2, 6);
                assertEquals("Live tone - " + host.app.getString(R.string.error_unable_to_get_metadata), ShadowToast.getTextOfLatestToast());
                host.server.start(port);
                assertEquals("Live tone" + System.getProperty("line.separator") + System.getProperty("line.separator") + "tone", trackInfo(2));
            }
        }
    }
}
