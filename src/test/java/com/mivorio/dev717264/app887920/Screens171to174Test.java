/*
 * Runs shared ScreenDriver checks on three player screens. Each test loops over SCREENS and, where
 * a check needs a folder, takes the FOLDERS entry at the same index. Two tests do their own steps:
 * one clears the service's playlist before pressing next, and one makes the remote track of the
 * first screen fail to open.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio461171, 461172 and 461174, each opened from the launcher's list, with Host as the phone. */
@RunWith(RobolectricTestRunner.class)
public class Screens171to174Test extends ScreenDriver {
    /**
     * Order matters: index s here pairs with FOLDERS[s] and with tones 2*s and 2*s+1 in the first
     * test.
     */
    private static final Class<?>[] SCREENS = {Audio461171.class, Audio461172.class, Audio461174.class};
    /**
     * Each entry is the asset folder of the screen at the same index; it is compared with the
     * folder extra of the ringtone intent and used to build remote URLs.
     */
    private static final String[] FOLDERS = {"Audio461171/playlist_1", "Audio461172/playlist_2", "Audio461174/playlist_4"};

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        // Two generated tones per screen, in screen order: Audio461172 (s = 1) expects "Tone 392
        // Hz (1 s)" and "Tone 494 Hz (2 s)".
        List<String> tones = asList("Tone 440 Hz (1 s)", "Tone 523 Hz (2 s)", "Tone 392 Hz (1 s)", "Tone 494 Hz (2 s)",
                "Tone 349 Hz (1 s)", "Tone 587 Hz (2 s)");
        for (int s = 0; s < SCREENS.length; s++) {
            // The first three titles are the same for every screen; only the last two come from
            // tones.
            opensWithItsPlaylist(SCREENS[s], asList("Asset tone", "Remote tone", "Live tone", tones.get(2 * s), tones.get(2 * s + 1)));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            playsAndTheControlsWork(screenClass, "Asset tone", "Remote tone", true);
        }
    }

    @Test
    public void withoutItsPlaylistInTheServiceNextOnlyMovesTheCursor() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            // With the playlist cleared after the screen opened, both next presses must leave the
            // player at "Stopped null" and row 1's state text at "Stopped".
            host.audio.get().setPlaylist(null);
            click(R.id.next);
            click(R.id.next);
            assertEquals("Stopped null", playing());
            assertEquals("Stopped", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedIsToldOnTheTitleLine() throws Exception {
        // Registered before the screen opens, so the player shadow throws IOException for the
        // remote URL of Audio461171's folder; only that screen is checked.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote(FOLDERS[0])), new IOException("unreadable"));
        open(Audio461171.class);
        row(1).performClick();
        host.runServices();
        // The failed open leaves the player stopped but still naming the track, and the title line
        // shows the unable-to-play string filled with that title.
        assertEquals("Stopped Remote tone", playing());
        assertEquals(host.app.getString(R.string.audio_player_unable_to_play, "Remote tone"), text(R.id.track_title));
    }

    @Test
    public void anAutoPlayTrackExtraPlaysThatTrackOnOpen() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            autoPlaysTheTrackOfTheIntent(screenClass);
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            keepsShuffleAndRepeatAcrossARestart(screenClass);
        }
    }

    @Test
    public void sharesAndSetsSoundsThroughSetRingtoneService() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            // The returned intent is the one sent to set a sound; its folder extra must equal the
            // screen's own folder.
            Intent set = sharesAndSetsSounds(SCREENS[s], FOLDERS[s], "Asset tone", "Remote tone");
            assertEquals(FOLDERS[s], set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackTellsThereIsNone() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            refreshesAndHasNoCurrentTrack(screenClass);
        }
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            showsTrackInfo(SCREENS[s], FOLDERS[s], "Asset tone", "Remote tone");
        }
    }

    @Test
    public void downloadsPlaysTheDownloadCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            downloadsPlaysCancelsAndDeletes(SCREENS[s], FOLDERS[s], "Remote tone");
        }
    }
}
