/*
 * Drives AudioCacheService through the binding Host gives it, with its own index file, then
 * through the Audio461187 screen's row menu. The stream server Host starts serves the assets as
 * remote files. Each test first clears the service's static registration for the index, listens
 * for error broadcasts and selects the index. Tests then download, cancel, reject, delete and
 * reload entries and check the files, states and notifications they leave. Receivers and the
 * service are released after each test, so tests share no state.
 */
package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * AudioCacheService with its own index file, bound as a screen binds it, then Audio461187's row
 * menu, with Host as the phone: the stand-in server serves the assets as remote files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest extends ScreenDriver {
    /**
     * Prefix of the app's broadcast actions and extras; the rest of the name is appended where
     * used.
     */
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final String INDEX = "AudioCacheTest_cache.dat";
    /**
     * Server path of an asset: dropping the first six characters ("files/") gives the asset path
     * "Audio461187/playlist_16/tone_2.ogg" that the download is compared against.
     */
    private static final String TONE = "files/Audio461187/playlist_16/tone_2.ogg";

    /**
     * Root of the stream server, from the same string resource the app reads, so the test and the
     * app agree on host and port.
     */
    private final String base = host.app.getString(R.string.stream_server_url) + "/";
    private final List<Intent> errors = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets the static registration for this index before each test, so entries from an
        // earlier test are not seen.
        AudioCacheService.registerCache(INDEX, null);
        // Every error broadcast is collected, so a test can check how many arrived and what they
        // said.
        receive(P + "AudioCache.broadcast.ERROR", errors::add);
        selectIndex();
    }

    /** LocalBroadcastManager outlives a test, so the receivers and the service go with it. */
    @After
    public void tearDown() throws Exception {
        for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        close();
        host.cache.onDestroy();
    }

    private void receive(String action, Consumer<Intent> consumer) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        receivers.add(receiver);
        IntentFilter filter = new IntentFilter(action);
        // An intent filter rejects intents carrying categories it lacks, so adding the default
        // category lets broadcasts that carry it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** Has the bound AudioCacheService select the test's index file, as a screen does. */
    private void selectIndex() throws Exception {
        host.cache.setCacheFile(INDEX);
        host.runServices();
        errors.clear(); // a first start finds no index file, and says so
    }

    private String download(String uri) throws Exception {
        assertTrue(host.cache.download(uri));
        // Waiting for the index file as well as the state means later reads of the index do not
        // run ahead of its write.
        host.waitFor(() -> host.cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED
                && new File(host.app.getFileStreamPath(INDEX).getPath()).exists());
        return host.cache.getPath(uri);
    }

    @Test
    public void downloadShowsProgressAndSavesTheIndex() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        receive(P + "FileDownloader.broadcast.PROGRESS",
                intent -> shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)));
        String uri = base + TONE;
        String path = download(uri);

        // The downloaded file must be byte for byte the asset the server sent.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + TONE.substring(6)).toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.isDownloaded(uri));
        Notification last = shown.get(shown.size() - 1);
        assertEquals("tone_2.ogg", last.extras.getString(Notification.EXTRA_TEXT));
        // Progress equal to its maximum shows the last notification was posted for a finished
        // download.
        assertEquals(3836, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3836, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String index = new String(Files.readAllBytes(host.app.getFileStreamPath(INDEX).toPath()), "UTF-8");
        // The index stores the URI with each slash written as "\/", so the search escapes it the
        // same way.
        assertTrue(index.contains(uri.replace("/", "\\/")));
        // Done: the service leaves the foreground and its notification goes.
        assertEquals(null, shadowOf(manager).getNotification(R.id.audio_download_notification));
        // Asked again, the file is already there: nothing downloads and no notification stays.
        assertTrue(host.cache.download(uri));
        assertEquals(null, shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNothing() throws Exception {
        // The stand-in's stream never ends, so the download is still running when it is cancelled.
        String uri = base;
        // The bare server root is requested, so the stream that never ends is the one being
        // cancelled.
        assertTrue(host.cache.download(uri));
        // Cancelling before the state reaches DOWNLOADING would not exercise stopping a running
        // transfer.
        host.waitFor(() -> host.cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        host.cache.cancelDownload(uri);
        host.waitFor(() -> host.cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(host.cache.isDownloaded(uri));
        assertFalse(new File(host.cache.getPath(uri)).exists());
        // Neither the finished name nor the ".part" name may remain once cancelled.
        assertFalse(new File(host.cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void htmlPageOrErrorAnswerIsNotKept() throws Exception {
        // Each URI is refused: the first is answered with an HTML page, the second with a server
        // error.
        for (String uri : new String[] {base + "html/tone_2.ogg", base + "error/tone_2.ogg"}) {
            assertTrue(host.cache.download(uri));
            host.waitFor(() -> host.cache.getItem(uri).state == CacheItem.CacheState.ERROR);
            assertFalse(host.cache.isDownloaded(uri));
            assertFalse(new File(host.cache.getPath(uri)).exists());
        }
        // Exactly one error per refused URI, in request order, so the first names the content type
        // and the second the status.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = base + TONE;
        String path = download(uri);
        assertTrue(host.cache.deleteDownload(uri));
        host.waitFor(() -> !host.cache.isDownloaded(uri));
        assertFalse(new File(path).exists());
        // Deleting keeps the entry but returns it to READY rather than removing it.
        assertEquals(CacheItem.CacheState.READY, host.cache.getItem(uri).state);

        // A path that can't be deleted: a directory that is not empty.
        path = download(uri);
        // The file is replaced by a directory holding a child, a path that deleting cannot remove.
        new File(path).delete();
        new File(path, "inside").mkdirs();
        assertTrue(host.cache.deleteDownload(uri));
        String expected = host.app.getString(R.string.unable_to_delete_file, path);
        host.waitFor(() -> !errors.isEmpty());
        assertEquals(expected, errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry counted as downloaded.
        assertTrue(host.cache.isDownloaded(uri));
    }

    @Test
    public void indexIsLoadedBackAfterARestart() throws Exception {
        String uri = base + TONE;
        String path = download(uri);
        // Destroying the service and building a new one, with the registration reset, acts as a
        // process restart; only the index file carries the entry over.
        host.cache.onDestroy();
        // A new process: the static table of maps is empty again.
        AudioCacheService.registerCache(INDEX, null);
        host.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        selectIndex();
        host.waitFor(() -> host.cache.isDownloaded(uri));
        assertEquals(path, host.cache.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(uri).state);
    }

    /** Opens Audio461187 by its intent; the player and this cache service are bound as the host binds them. */
    private void openScreen() throws Exception {
        open(new Intent(host.app, Audio461187.class));
        // The screen is ready once its rows are filled, shown by the "High tone" row.
        host.waitFor(() -> rows().contains("High tone"));
    }

    private List<Integer> groups(int row) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(row);
        // Each call rebuilds the row's context menu and returns its group ids in menu order.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    @Test
    public void rowMenuDownloadsThenThePlayerUsesTheFile() throws Exception {
        openScreen();
        int row = rows().indexOf("Middle tone");
        String uri = item(row).uri;
        // Before downloading, the row offers groups 11 and 12; selecting 12 starts the download
        // below.
        assertTrue(groups(row).containsAll(asList(11, 12)));
        select(row, 12);
        host.waitFor(() -> host.cache.isDownloaded(uri) && host.app.getFileStreamPath("Audio461187_cache.dat").exists());
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("Audio461187_cache.dat").toPath()), "UTF-8")
                .contains("tone_2.ogg"));
        // Once the file is there, the menu ends with groups 14 and 19, which play the file and
        // delete it.
        assertEquals(asList(14, 19), groups(row).subList(groups(row).size() - 2, groups(row).size()));

        select(row, 14);
        host.waitFor(() -> host.audio.get().isPlaying());
        assertEquals("Middle tone", host.audio.get().getCurrentItem().title);
        // The player reads the downloaded file, not the stream.
        assertFalse(host.audio.get().isStreaming());

        select(row, 19);
        host.waitFor(() -> !host.cache.isDownloaded(uri));
        assertFalse(new File(host.cache.getCacheDirectory(), "tone_2.ogg").exists());
        // After deleting, the download choices come back.
        assertTrue(groups(row).containsAll(asList(11, 12)));
    }

    @Test
    public void playAfterDownloadingStartsTheTrackByItself() throws Exception {
        openScreen();
        // Group 11 downloads the row's track and then starts it without a further selection.
        select(rows().indexOf("High tone"), 11);
        host.waitFor(() -> host.audio.get().isPlaying());
        assertEquals("High tone", host.audio.get().getCurrentItem().title);
        assertFalse(host.audio.get().isStreaming());
    }
}
