/*
 * Runs shared ScreenDriver checks on three player screens whose live track is served by
 * host.server, pairing SCREENS and FOLDERS by index. The last test stops that server, asks each
 * screen for the live track's info, and then restarts the server on the same port. Audio461178 and
 * Audio461180 keep the plain title even after the restart. Audio461182 toasts the failure and,
 * once the server is back, shows the title followed by the server's text.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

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
    /**
     * Index s pairs with FOLDERS[s]; the last test treats Audio461182 apart from the other two.
     */
    private static final Class<?>[] SCREENS = {Audio461178.class, Audio461180.class, Audio461182.class};
    private static final String[] FOLDERS = {"Audio461178/playlist_8", "Audio461180/playlist_10", "Audio461182/playlist_11"};

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            // All three screens expect these same five titles, in this order.
            opensWithItsPlaylist(screenClass, asList("Asset tone", "Remote tone", "Live tone", "Tone 440 Hz (1 s)", "Tone 523 Hz (2 s)"));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            playsAndTheControlsWork(screenClass, "Asset tone", "Remote tone", true);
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
            sharesAndSetsSounds(SCREENS[s], FOLDERS[s], "Asset tone", "Remote tone");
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
    public void downloadsPlaysAfterDownloadingCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            downloadsPlaysCancelsAndDeletes(SCREENS[s], FOLDERS[s], "Remote tone");
        }
    }

    /**
     * Selects choice 6 on the row, as TrackInfoTest's trackInfo does for its track info, and
     * returns the text of the info dialog's title view.
     */
    private String trackInfo(int row) throws Exception {
        // A device prepares a managed dialog on every showDialog; Robolectric's only when it creates
        // it, so the info dialog of the previous row is removed first.
        screen.removeDialog(2);
        select(row, 6);
        // Lets queued main-thread work run, so the dialog is built before its view is read.
        Host.idle(0);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgainWhile182ToastsEachFailure() throws Exception {
        // The port comes from the URL the app reads, so the restarts below bind where the screens
        // look.
        int port = Uri.parse(host.app.getString(R.string.stream_server_url)).getPort();
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            // Stopped before any info request, so the status fetch that follows fails.
            host.server.stop();
            if (screenClass != Audio461182.class) {
                // Row 2 is the live track; with no server, its dialog has only the plain title and
                // the status section hidden.
                assertEquals("Live tone", trackInfo(2));
                assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
                // With the server back, the title stays plain, so these screens do not fetch the
                // failed status page again.
                host.server.start(port);
                assertEquals("Live tone", trackInfo(2));
            } else {
                // Audio461182 reports the failure as a toast of the track title and the metadata
                // error string.
                select(2, 6);
                assertEquals("Live tone - " + host.app.getString(R.string.error_unable_to_get_metadata), ShadowToast.getTextOfLatestToast());
                host.server.start(port);
                // After the restart it fetches again, and the title gains the server's text after
                // two line breaks.
                assertEquals("Live tone" + EOL + EOL + "tone", trackInfo(2));
            }
        }
    }
}
