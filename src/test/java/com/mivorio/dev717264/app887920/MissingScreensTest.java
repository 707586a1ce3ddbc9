package com.mivorio.dev717264.app887920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/** The screens written from their helpers, each started by its intent as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {
    private static final Class<?>[] SCREENS = {Audio461173.class, Audio461175.class, Audio461176.class,
            Audio461177.class, Audio461179.class, Audio461183.class, Audio461184.class, Audio461185.class,
            Audio461186.class, Audio461192.class, Audio461193.class, Audio461200.class, Audio461201.class,
            Audio461204.class, Audio461206.class, Audio461210.class, Audio461212.class};
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final String EOL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        server.start(8941);
        audio = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started, as the host would, until none is left. */
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                IntentService manager = Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
            idle();
        }
    }

    private PlaylistActivity open(Class<?> screen) throws Exception {
        ActivityController<?> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class),
                new Intent(app, screen)).setup();
        idle();
        runServices();
        return (PlaylistActivity) controller.get();
    }

    private static View row(PlaylistActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks "Track info" from its menu, then lets the loader finish. */
    private static void showTrackInfo(PlaylistActivity screen, int position) throws Exception {
        row(screen, position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        idle();
        if (screen.infoTask != null) {
            screen.infoTask.get();
        }
        idle();
    }

    private static String text(PlaylistActivity screen, int id) {
        TextView view = screen.trackInfoView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedTrack() throws Exception {
        for (Class<?> screen : SCREENS) {
            PlaylistActivity activity = open(screen);
            Playlist playlist = activity.playlist;
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                rows.add(((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
            }
            // The playlist entry has become the tones its file lists.
            assertEquals(screen == Audio461173.class ? Arrays.asList("Tone A (1 s)", "Tone E (2 s)", "Live tone")
                    : Arrays.asList("Asset tone", "Live tone", "Tone 440 Hz (1 s)", "Tone 523 Hz (2 s)"), rows);

            // The first tone of the playlist file, a file on the stand-in server.
            int tone = rows.indexOf("Live tone") == 1 ? 2 : 0;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(tone)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            row(activity, tone).performClick();
            runServices();
            assertEquals(screen.getSimpleName(), rows.get(tone), audio.get().getCurrentItem().title);
            assertTrue(audio.get().isPlaying());
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfATrackAndTheStatusOfALiveStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (Class<?> screen : SCREENS) {
            PlaylistActivity activity = open(screen);
            AudioItem first = activity.playlist.getItem(0);
            DataSource tags = DataSource.toDataSource(first.uri);
            if (first.isAsset()) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(first.uri)) {
                    tags = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            showTrackInfo(activity, 0);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(text(activity, R.id.title_text).startsWith(first.title));
            assertEquals(screen.getSimpleName(), "Mivorio", text(activity, R.id.artist_text));
            assertEquals("Tones", text(activity, R.id.album_text));
            assertEquals(null, text(activity, R.id.shoutcast_text));

            int live = activity.playlist.indexOfUri("http://127.0.0.1:8941/");
            showTrackInfo(activity, live >= 0 ? live : activity.playlist.indexOfUri(app.getString(R.string.stream_server_url)));
            assertEquals("Live tone" + EOL + EOL + "tone", text(activity, R.id.title_text));
            assertEquals(null, text(activity, R.id.artist_text));
            assertEquals(screen.getSimpleName(), "Stream is online" + EOL + "Listeners: 0 (0 unique)" + EOL
                    + "Peak listeners: 0" + EOL + "Max listeners: 32" + EOL + "Bitrate: 32 kbit/s",
                    text(activity, R.id.shoutcast_text));
        }
    }

    @Test
    public void anUnreadableAssetShowsTheItemAloneAndARequestWithNoTrackSaysSo() throws Exception {
        for (Class<?> screen : SCREENS) {
            PlaylistActivity activity = open(screen);
            AudioItem first = activity.playlist.getItem(0);
            first.uri = screen.getSimpleName() + "/missing.ogg";
            showTrackInfo(activity, 0);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(first.title, text(activity, R.id.title_text));
            assertEquals(null, text(activity, R.id.artist_text));
            // Audio461177, 461185, 461201 and 461206 show the track's URI where the others show its description.
            assertEquals(screen == Audio461177.class || screen == Audio461185.class || screen == Audio461201.class
                    || screen == Audio461206.class ? first.uri : first.description,
                    text(activity, R.id.description_text));

            // Android restores a progress dialog that was showing when the screen was recreated;
            // the new screen has no request for it to finish.
            ShadowDialog.getLatestDialog().dismiss();
            activity.showDialog(3);
            idle();
            assertEquals(screen.getSimpleName(), "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
