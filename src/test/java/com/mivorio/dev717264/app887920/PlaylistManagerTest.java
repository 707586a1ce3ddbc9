/*
 * Runs Audio461173's playlist manager as an IntentService. Each test calls onHandleIntent directly
 * and then idles the main looper, so local broadcasts reach a receiver registered before the test
 * starts. Intents are built from the P action prefix and the X extra prefix, and each carries the
 * playlist file name. received() turns the broadcasts into "ACTION" or "ACTION:STATUS" strings,
 * which the tests compare in order. The current playlist is static state set through
 * setCurrentPlaylist and cleared before every test, and readStatus gives the outcome the manager
 * last recorded. The expansion tests serve HTTP on the port of the first track file resource.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StreamServer;

/** Audio461173's manager, started by its intents; every manager shares this protocol. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's actions and broadcasts are this prefix followed by "action." or "broadcast."
     * and a name.
     */
    private static final String P = "com.mivorio.dev717264.app887920.Audio461173.PlaylistManager.";
    /**
     * Extra keys do not contain the screen's name, unlike the action prefix.
     */
    private static final String X = "com.mivorio.dev717264.app887920.PlaylistManager.extra.";
    /**
     * The file lives in the app's private files directory; SAVE writes it and LOAD reads it.
     */
    private static final String FILE = "Audio461173_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper, in order of delivery.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StreamServer server;
    /**
     * handle() creates this from the first intent and then reuses it, so later intents in the same
     * test reach the same service.
     */
    private Audio461173_PlaylistManager manager;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; any other broadcast is missed.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Audio461173_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private Intent intent(String action) {
        // An explicit intent to the manager. Every action gets the file name, and a test can
        // override it with putExtra, as the empty-name SAVE does.
        return new Intent(P + "action." + action, null, app, Audio461173_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING is why a successful expansion is followed by PLAYLIST_SAVED.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio461173_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio461173_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio461173_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio461173_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        // Only create() runs. Calling onHandleIntent directly does the work synchronously on the
        // test thread, and the idle below then delivers the broadcasts the manager posted to the
        // main looper.
        if (manager == null) manager = Robolectric.buildIntentService(Audio461173_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "ACTION" or "ACTION:STATUS" of each broadcast so far. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(X + "STATUS");
            // Strips the prefix. For example, P + "broadcast.ERROR" with status ERROR_EXPANDING
            // becomes "ERROR:ERROR_EXPANDING".
            names.add(intent.getAction().substring((P + "broadcast.").length()) + (status == null ? "" : ":" + status));
        }
        return names;
    }

    private int serverPort() {
        // The port of the first track file URL, where the expansion will connect, so the test
        // servers listen there.
        return Uri.parse(app.getResources().getStringArray(R.array.Audio461173_track_files)[0]).getPort();
    }

    /** An empty template, as a screen hands it over before EXPAND. */
    private static Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio461173", "Tones");
        // Checked after expansion to show that the template's author survives.
        expander.author = "Mivorio";
        return expander.build();
    }

    private static Playlist oneTrack() {
        // A single "file" entry, so saving and loading it needs no server.
        return new Playlist.PlaylistExpander("Audio461173", "Tones").addTracks(new String[] {"tone_1.ogg"},
                new String[] {"Tone A"}, new String[] {""}, new String[] {"file"}).build();
    }

    @Test
    public void expandReadsThePlaylistFileTheArraysNameAndSavesTheResult() throws Exception {
        // Only the second directory differs from the next test; serving src/main/assets lets the
        // expandable entry be read.
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        server.start(serverPort());
        // Confirms that the resource arrays hold an expandable entry, so EXPAND really fetches
        // over HTTP.
        assertTrue(Playlist.isExpandable(app, R.array.Audio461173_track_types, R.array.Audio461173_track_files));
        Audio461173_PlaylistManager.setCurrentPlaylist(template());

        handle(expandIntent());

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = Audio461173_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio461173", broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        // Two tones from the fetched file plus the live stream.
        assertEquals(3, expanded.size());
        assertEquals("Tone E (2 s)", expanded.getItem(1).title);
        // The file's entry comes back as a full URL on the server's port.
        assertEquals("http://127.0.0.1:" + serverPort() + "/files/Audio461173/playlist_3/tone_2.ogg", expanded.getItemUri(1));
        assertTrue(expanded.getItem(2).trackType.isLiveStream());
        assertEquals("Mivorio", expanded.author);
        assertEquals(PlaylistStatus.SAVED, Audio461173_PlaylistManager.readStatus(app));
        // SAVE_AFTER_EXPANDING wrote the expanded entries to the file.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath())).contains("tone_2.ogg"));
    }

    @Test
    public void anExpandableEntryThatCannotBeReadIsAnExpansionError() throws Exception {
        // Serving stubs instead of src/main/assets leaves the expandable entry unreadable.
        server = new StreamServer(new File("stubs/tone.mp3"), new File("stubs"));
        server.start(serverPort());
        Audio461173_PlaylistManager.setCurrentPlaylist(template());

        handle(expandIntent());

        assertEquals(asList("ERROR:ERROR_EXPANDING"), received());
        assertEquals("Audio461173", broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        // A failed expansion is not saved, although the intent asks for a save.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadTellsAFreshFileFromAStaleOrMissingOne() throws Exception {
        // Before any save there is no file, so this gives NOT_FOUND.
        handle(intent("LOAD"));
        Audio461173_PlaylistManager.setCurrentPlaylist(oneTrack());
        handle(intent("SAVE"));
        handle(intent("LOAD"));
        Playlist fresh = Audio461173_PlaylistManager.getCurrentPlaylist();
        // Backdates the file by two days (2 × 86,400,000 ms = 172,800,000 ms), so the next LOAD
        // reports STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(intent("LOAD"));

        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED:STALE"), received());
        assertEquals("Audio461173", broadcasts.get(2).getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(fresh.isSamePlaylist(oneTrack()));
        assertEquals("Tone A", fresh.getItem(0).title);
        // A load intent from a screen turns the age check off.
        handle(Audio461173_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio461173_PlaylistManager.readStatus(app));
        // A new object proves that the screen's load replaced the current playlist instead of
        // keeping it.
        assertNotSame(fresh, Audio461173_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveNeedsAPlaylistAndAFileName() {
        // No current playlist here, so this save fails.
        handle(intent("SAVE"));
        Audio461173_PlaylistManager.setCurrentPlaylist(oneTrack());
        // An empty file name fails like a missing playlist.
        handle(intent("SAVE").putExtra(X + "FILENAME", ""));
        handle(intent("SAVE"));

        assertEquals(asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING", "PLAYLIST_SAVED"), received());
        assertEquals(FILE, broadcasts.get(2).getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio461173_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelWinsOverALoadAndAnExpansionAndIsToldOnce() {
        Audio461173_PlaylistManager.setCurrentPlaylist(oneTrack());
        handle(intent("SAVE"));
        // CANCEL goes through onStartCommand, not handle(); the LOAD and EXPAND that follow then
        // each end in one cancelled broadcast.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        handle(intent("LOAD"));
        Audio461173_PlaylistManager.setCurrentPlaylist(template());
        handle(expandIntent());

        assertEquals(asList("PLAYLIST_SAVED", "ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), received());
        // The status keeps only the last cancelled job.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio461173_PlaylistManager.readStatus(app));
    }

    /** The server cancels the expansion while the manager reads the playlist file from it. */
    @Test
    public void aCancelDuringAnExpansionStopsIt() throws Exception {
        Audio461173_PlaylistManager.setCurrentPlaylist(template());
        // Built here so that the handler below can reach it; handle() then reuses it because it is
        // not null.
        manager = Robolectric.buildIntentService(Audio461173_PlaylistManager.class, expandIntent()).create().get();
        List<Boolean> busy = new ArrayList<>();
        // Listens on the port the expansion connects to; a backlog of 0 lets the system choose its
        // default.
        HttpServer cancelling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort()), 0);
        cancelling.createContext("/", exchange -> {
            // These calls run mid-request, so all three status queries must see the expansion
            // under way.
            busy.add(Audio461173_PlaylistManager.isExpanding(app));
            busy.add(Audio461173_PlaylistManager.isLoadingOrExpanding(app));
            busy.add(Audio461173_PlaylistManager.isSavingOrExpanding(app));
            // The cancel arrives during the read, and the reply is still sent, so only the cancel
            // can stop the expansion.
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            // A valid two-line body, so the response itself gives no reason to fail.
            byte[] m3u = "tone_1.ogg\ntone_2.ogg\n".getBytes();
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        cancelling.start();
        try {
            handle(expandIntent());
        } finally {
            // stop(0) returns without waiting for open exchanges, even when handle() throws.
            cancelling.stop(0);
        }

        assertEquals(asList(true, true, true), busy);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), received());
        assertFalse(Audio461173_PlaylistManager.isExpanding(app));
        // A cancelled expansion writes no file, although the intent asks for a save.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
