/*
 * Runs shared ScreenDriver checks, each in a loop, on five screens that all expect the same
 * titles, pairing SCREENS and FOLDERS by index. Only sharing differs: for Audio461196 (s = 0), the
 * remote track's shared title carries its description.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio461196, 461198, 461202, 461205 and 461208, each opened from the launcher's list, with Host as the phone. */
@RunWith(RobolectricTestRunner.class)
public class Screens196to208Test extends ScreenDriver {
    /**
     * Position s matches FOLDERS[s], and position 0 gets the longer shared title.
     */
    private static final Class<?>[] SCREENS = {Audio461196.class, Audio461198.class, Audio461202.class,
            Audio461205.class, Audio461208.class};
    private static final String[] FOLDERS = {"Audio461196/playlist_22", "Audio461198/playlist_23", "Audio461202/playlist_26",
            "Audio461205/playlist_28", "Audio461208/playlist_30"};

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            // The titles every screen must list, in order; the last two are the generated tones
            // with their lengths.
            opensWithItsPlaylist(screenClass, asList("Bell tone", "Remote tone", "Live tone", "Bell tone (1 s)", "Drone tone (2 s)"));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            // Every screen passes the same asset and remote titles and the flag true.
            playsAndTheControlsWork(screenClass, "Bell tone", "Remote tone", true);
        }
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
            // Audio461196 shares the track's title with its description.
            Intent set = sharesAndSetsSounds(SCREENS[s], FOLDERS[s], "Bell tone",
                    s == 0 ? "Remote tone (A tone file on the server)" : "Remote tone");
            // The folder extra of the intent that sets a sound must match the screen's own folder.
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
            // Bell tone is the asset track here and Remote tone the remote file.
            showsTrackInfo(SCREENS[s], FOLDERS[s], "Bell tone", "Remote tone");
        }
    }

    @Test
    public void downloadsPlaysTheDownloadCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            // Only the remote track is downloaded, so only its title is passed.
            downloadsPlaysCancelsAndDeletes(SCREENS[s], FOLDERS[s], "Remote tone");
        }
    }
}
