/*
 * Checks the track info flow of Audio461187, opened fresh by setUp before each test: a row's info
 * choice shows a progress dialog, and the info dialog follows once the fetch is done. Tags for the
 * asset come from the metadata retriever shadow, keyed by the asset's offset. The live tests read
 * either host's server or a local server that answers 500 on the same port. Other tests run
 * MetadataFetchTask alone, cancel a fetch whose work is held back, and recreate the activity while
 * the dialog is open.
 */
package com.mivorio.dev717264.app887920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/**
 * Track info on Audio461187, started by its intent: row menu "Track info", the progress dialog,
 * then the track-info dialog. The live stream is the stand-in server at stream_server_url.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ScreenDriver {
    /**
     * Row positions in Audio461187's list: row 0 is "Low tone", row 1 the live stream.
     */
    private static final int LOW_TONE = 0;
    private static final int LIVE_TONE = 1;

    /**
     * The stream's base URL with its port; the error test binds its own server on that port.
     */
    private final String url = host.app.getString(R.string.stream_server_url);
    private final Application app = host.app;

    @Before
    public void setUp() throws Exception {
        open(new Intent(app, Audio461187.class));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void idle() {
        Host.idle(0);
    }

    /** Long-presses the row, as the platform builds its context menu, and picks "Track info". */
    private void trackInfo(int row) throws Exception {
        select(row, 6, false);
    }

    private Audio461187 screen() {
        return (Audio461187) screen;
    }

    /**
     * Returns the text of a view in the latest dialog, or null when the view is not visible, so a
     * null assertion means a hidden section, not an empty one.
     */
    private String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsWithEmptySectionsHidden() throws Exception {
        // The host reads the tags of the asset's bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor's start offset locates the tone inside the packed assets; with the
        // transform above, the retriever sees "asset@" plus that offset, so the metadata is
        // registered under the same key.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio461187/playlist_16/tone_1.ogg")) {
            DataSource tone = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        trackInfo(LOW_TONE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        assertEquals("Low tone", shown(R.id.title_text));
        assertEquals("Mivorio", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertEquals("A tone shipped with the app", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsTheStatusOfTheStandInServer() throws Exception {
        // Reading from the open stream makes this test a connected listener, so the info request,
        // made while the connection is open, reports one current and one peak listener.
        try (InputStream listener = new URL(url + "/").openStream()) {
            listener.read(new byte[100]);
            trackInfo(LIVE_TONE);
            idle();
        }
        // Two line breaks separate the track title from the song title in the status line.
        assertEquals("Live tone" + EOL + EOL + "tone", shown(R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + EOL
                + app.getString(R.string.metadata_current_listeners, 1, 1) + EOL
                + app.getString(R.string.metadata_peak_listeners, 1) + EOL
                + app.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS) + EOL
                + app.getString(R.string.metadata_bitrate, 32), shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void streamAnsweringAnErrorIsRememberedAndNotAskedAgain() throws Exception {
        // No server: a network failure, so the next request asks again. Then a server on the
        // stream's port that answers every request with an error.
        host.stop();
        // Of the three info requests that follow, bad must receive only one, for /7.html; after
        // that, the remembered failure answers.
        trackInfo(LIVE_TONE);
        List<String> asked = new ArrayList<>();
        // Bound to the loopback address on the stream's port, so the app's status request reaches
        // it.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(url).getPort()), 0);
        bad.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        bad.start();
        try {
            idle();
            assertEquals("Live tone", shown(R.id.title_text));
            // After the first request, lastBadHtml is still null, so that failure was not stored.
            assertNull(screen().lastBadHtml);
            trackInfo(LIVE_TONE);
            idle();
            trackInfo(LIVE_TONE);
            idle();
        } finally {
            bad.stop(0);
        }
        assertEquals(List.of("/7.html"), asked);
        // The remembered URL is the stream's base URL, not the status page path.
        assertEquals(url, screen().lastBadHtml);
        assertEquals("Live tone", shown(R.id.title_text));
        assertEquals("The live stream on this machine", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void statusPageOfGarbageIsABadPage() {
        List<String> errors = new ArrayList<>();
        // Runs the task alone against /html/, which answers with an HTML page instead of a status
        // line.
        new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(TrackInfo2 trackInfo) {
                assertSame(TrackInfo2.emptyStreamInfo(), trackInfo);
            }

            @Override
            public void onError(String uri, int code) {
                errors.add(uri + " " + code);
            }
        }).execute(url + "/html/");
        idle();
        // The error callback gets the requested URL and the code -3 expected for such a page.
        assertEquals(List.of(url + "/html/ -3"), errors);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch is still waiting for its background thread when the user cancels.
        List<Runnable> background = new ArrayList<>();
        // Queued background work is kept in the list instead of run, so the fetch waits until the
        // test runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        trackInfo(LIVE_TONE);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = screen().metadataTask;
        progress.cancel();
        idle();
        // Running the held work only after the cancel checks that a late result reopens nothing:
        // the same progress dialog stays latest and closed, and showingTrackInfo stays false.
        background.get(0).run();
        idle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen().showingTrackInfo);
    }

    @Test
    public void rotatingKeepsTheDialogAndItsText() throws Exception {
        trackInfo(LIVE_TONE);
        idle();
        String status = shown(R.id.shoutcast_text);
        // Recreating replaces the activity, so screen must point to the new instance before
        // anything reads it.
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live tone" + EOL + EOL + "tone", shown(R.id.title_text));
        assertEquals(status, shown(R.id.shoutcast_text));
    }
}
