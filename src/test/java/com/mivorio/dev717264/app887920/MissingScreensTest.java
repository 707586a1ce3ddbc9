/*
 * Drives seventeen playlist screens through the ScreenDriver steps, opening each one from the
 * launcher inside a loop and passing the screen's simple name as the assertion message so that a
 * failure names its screen. Each screen is cast to PlaylistActivity, and the tests read its
 * playlist, infoTask and trackInfoView fields directly. Track info is reached by a long press on a
 * row. The helper then waits on the screen's loader task and idles Host, so the dialog's views are
 * filled before they are read. Tags come from ShadowMediaMetadataRetriever, registered under the
 * same DataSource the screen opens.
 */
package com.mivorio.dev717264.app887920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens written from their helpers, each opened from the launcher, with Host as the phone. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest extends ScreenDriver {
    /**
     * Every test loops over these screens; open(Class) finds each one's launcher row by its full
     * class name in the activity_000_screens array.
     */
    private static final Class<?>[] SCREENS = {Audio461173.class, Audio461175.class, Audio461176.class,
            Audio461177.class, Audio461179.class, Audio461183.class, Audio461184.class, Audio461185.class,
            Audio461186.class, Audio461192.class, Audio461193.class, Audio461200.class, Audio461201.class,
            Audio461204.class, Audio461206.class, Audio461210.class, Audio461212.class};
    /**
     * The expected dialog texts are joined with the platform line separator, not "\n", to match
     * what the screens show.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * The cast throws ClassCastException for any screen that is not a PlaylistActivity.
     */
    private PlaylistActivity start(Class<?> screenClass) throws Exception {
        open(screenClass);
        return (PlaylistActivity) screen;
    }

    /** Long-presses the row and picks "Track info", the first entry of its menu, then lets the loader finish. */
    private void showTrackInfo(PlaylistActivity activity, int position) throws Exception {
        assertEquals(0, longPress(position, "Track info"));
        // The loader may be absent. When it is present, get() blocks until its background lookup
        // ends and rethrows a failure, so the dialog is never read half-filled.
        if (activity.infoTask != null) {
            activity.infoTask.get();
        }
        Host.idle(0);
    }

    private String rowState(int position) {
        // Reads the row's state label, such as "Playing", from its row_state view.
        return ((TextView) row(position).findViewById(R.id.row_state)).getText().toString();
    }

    private static String text(PlaylistActivity activity, int id) {
        TextView view = activity.trackInfoView.findViewById(id);
        // A view that is INVISIBLE or GONE gives null, so assertEquals(null, ...) checks that a
        // field is hidden rather than merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedTrack() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            PlaylistActivity activity = start(screenClass);
            List<String> rows = rows();
            // The playlist entry has become the tones its file lists.
            assertEquals(screenClass == Audio461173.class ? Arrays.asList("Tone A (1 s)", "Tone E (2 s)", "Live tone")
                    : Arrays.asList("Asset tone", "Live tone", "Tone 440 Hz (1 s)", "Tone 523 Hz (2 s)"), rows);

            // The first tone of the playlist file, a file on the stand-in server.
            int tone = rows.indexOf("Live tone") == 1 ? 2 : 0;
            // For Audio461173 the rows are "Tone A (1 s)", "Tone E (2 s)", "Live tone", so "Live
            // tone" is at index 2 and tone is 0. For the others "Live tone" is at index 1, so tone
            // is 2, the "Tone 440 Hz (1 s)" row.
            row(tone).performClick();
            // The tap starts the playback service, and running it here makes the player exist
            // before host.audio is read.
            host.runServices();
            assertEquals(screenClass.getSimpleName(), rows.get(tone), host.audio.get().getCurrentItem().title);
            assertTrue(host.audio.get().isPlaying());
            assertEquals(screenClass.getSimpleName(), "Playing", rowState(tone));
            // The row menu offers only what these screens handle: "Track info".
            assertEquals(1, menu(tone).size());
            // Opened again while the track plays, the screen shows the service's playlist.
            start(screenClass);
            // The second start closes the first screen before launching, so this "Playing" comes
            // from the still-running service, not from the old activity.
            assertEquals(screenClass.getSimpleName(), "Playing", rowState(tone));
        }
    }

    @Test
    public void aScreenLeftWhileItsManagerLooksForTheSavedPlaylistExpandsItOnReturn() throws Exception {
        // Clears the manager's static playlist, so the screen has to look for a saved one instead
        // of reusing one left by an earlier test.
        Audio461173_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildActivity(Audio461173.class).setup();
        screen = controller.get();
        // The screen is stopped before any service runs, so the manager's answer arrives while the
        // screen is not showing.
        controller.pause().stop();
        host.runServices();
        // The rows can only appear here, after restart and resume, once the answer delivered
        // during the stop has been picked up.
        controller.restart().resume();
        host.runServices();
        assertEquals(Arrays.asList("Tone A (1 s)", "Tone E (2 s)", "Live tone"), rows());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrackAndTheStatusOfALiveStream() throws Exception {
        // Keys an asset's descriptor by its offset, so the key built below equals the one the
        // screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (Class<?> screenClass : SCREENS) {
            PlaylistActivity activity = start(screenClass);
            AudioItem first = activity.playlist.getItem(0);
            DataSource tags = DataSource.toDataSource(first.uri);
            if (first.isAsset()) {
                // try-with-resources closes the descriptor once its offset and length have been
                // read into the key.
                try (AssetFileDescriptor fd = host.app.getAssets().openFd(first.uri)) {
                    tags = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            // The retriever returns these tags for that source, so artist and album must come from
            // these values.
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            showTrackInfo(activity, 0);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(text(activity, R.id.title_text).startsWith(first.title));
            assertEquals(screenClass.getSimpleName(), "Mivorio", text(activity, R.id.artist_text));
            assertEquals("Tones", text(activity, R.id.album_text));
            // A plain track has its stream status view hidden.
            assertEquals(null, text(activity, R.id.shoutcast_text));

            int live = activity.playlist.indexOfUri("http://127.0.0.1:8941/");
            // Looks for the live row by a loopback URL first, then by the stream_server_url
            // resource when indexOfUri finds nothing.
            showTrackInfo(activity, live >= 0 ? live : activity.playlist.indexOfUri(host.app.getString(R.string.stream_server_url)));
            assertEquals("Live tone" + EOL + EOL + "tone", text(activity, R.id.title_text));
            assertEquals(null, text(activity, R.id.artist_text));
            assertEquals(screenClass.getSimpleName(), "Stream is online" + EOL + "Listeners: 0 (0 unique)" + EOL
                    + "Peak listeners: 0" + EOL + "Max listeners: 32" + EOL + "Bitrate: 32 kbit/s",
                    text(activity, R.id.shoutcast_text));
        }
    }

    @Test
    public void anUnreadableAssetShowsTheItemAloneAndARequestWithNoTrackSaysSo() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            PlaylistActivity activity = start(screenClass);
            AudioItem first = activity.playlist.getItem(0);
            // Points the first item at a path with no asset behind it, so reading its tags fails
            // and the dialog shows only the item's own fields.
            first.uri = screenClass.getSimpleName() + "/missing.ogg";
            showTrackInfo(activity, 0);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(first.title, text(activity, R.id.title_text));
            assertEquals(null, text(activity, R.id.artist_text));
            // Audio461177, 461185, 461201 and 461206 show the track's URI where the others show its description.
            assertEquals(screenClass == Audio461177.class || screenClass == Audio461185.class || screenClass == Audio461201.class
                    || screenClass == Audio461206.class ? first.uri : first.description,
                    text(activity, R.id.description_text));

            // Android restores a progress dialog that was showing when the screen was recreated;
            // the new screen has no request for it to finish.
            ShadowDialog.getLatestDialog().dismiss();
            // Shows dialog id 3 directly, with no request behind it, the way a restore would.
            activity.showDialog(3);
            Host.idle(0);
            assertEquals(screenClass.getSimpleName(), "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
