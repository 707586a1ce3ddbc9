/*
 * Runs shared ScreenDriver checks on three screens whose tracks take their names from TONES in
 * pairs. Screen s uses TONES[2*s] for its asset track and TONES[2*s+1] for its remote track. The
 * sharing test goes beyond the shared check: it plays row 1, shares it from the options menu, and
 * sets row 0 as the ringtone.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio461190, 461191 and 461194, each opened from the launcher's list, with Host as the phone. */
@RunWith(RobolectricTestRunner.class)
public class Screens190to194Test extends ScreenDriver {
    /**
     * Kept in the same order as FOLDERS and the pairs in TONES.
     */
    private static final Class<?>[] SCREENS = {Audio461190.class, Audio461191.class, Audio461194.class};
    private static final String[] FOLDERS = {"Audio461190/playlist_17", "Audio461191/playlist_18", "Audio461194/playlist_21"};
    /**
     * Two titles per screen: Audio461191 (s = 1) uses "Soft tone" and "Bright tone".
     */
    private static final String[] TONES = {"Bell tone", "Deep tone", "Soft tone", "Bright tone", "Chime tone", "Hum tone"};

    @Test
    public void opensWithItsExpandedPlaylist() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            String a = TONES[2 * s], b = TONES[2 * s + 1];
            // The generated entries repeat the pair with a length suffix; for s = 0 they are "Bell
            // tone (1 s)" and "Deep tone (2 s)".
            opensWithItsPlaylist(SCREENS[s], asList(a, b, "Live tone", a + " (1 s)", b + " (2 s)"));
        }
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            // Audio461190's own comments keep the time steady while paused; the others blink it.
            playsAndTheControlsWork(SCREENS[s], TONES[2 * s], TONES[2 * s + 1], s != 0);
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            keepsShuffleAndRepeatAcrossARestart(screenClass);
        }
    }

    @Test
    public void sharesAndSetsSoundsThroughSetRingtoneService() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Intent set = sharesAndSetsSounds(SCREENS[s], FOLDERS[s], TONES[2 * s], TONES[2 * s + 1]);
            assertEquals(FOLDERS[s], set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            // The options menu shares the playing track alike; a row also becomes the ringtone.
            row(1).performClick();
            // Lets the play request reach the service, so the share below names the playing track.
            host.runServices();
            shadowOf(screen).clickMenuItem(R.id.share);
            // The shared text is listening_to filled with the title, a space and the track's
            // remote URL.
            assertEquals(host.app.getString(R.string.listening_to, TONES[2 * s + 1] + " " + remote(FOLDERS[s])),
                    shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // Choice 1 on row 0; its intent is read from index 1 of host.ringtoneIntents, so an
            // earlier intent is expected at index 0.
            select(0, 1);
            set = host.ringtoneIntents.remove(1);
            // The default of -1 makes a missing extra fail rather than match.
            assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
            // The item handed to the service is row 0's track, so its title is the screen's first
            // tone.
            assertEquals(TONES[2 * s], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void refreshExpandsAgainAndThereIsNoCurrentTrackToGoTo() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            refreshesAndHasNoCurrentTrack(screenClass);
        }
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            showsTrackInfo(SCREENS[s], FOLDERS[s], TONES[2 * s], TONES[2 * s + 1]);
        }
    }

    @Test
    public void downloadsPlaysTheDownloadCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            downloadsPlaysCancelsAndDeletes(SCREENS[s], FOLDERS[s], TONES[2 * s + 1]);
        }
    }
}
