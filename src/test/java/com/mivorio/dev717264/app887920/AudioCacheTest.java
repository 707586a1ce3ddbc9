package com.mivorio.dev717264.app887920;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final String INDEX = "AudioCacheTest_cache.dat";
    private static final String TONE = "files/Audio461187/playlist_16/tone_2.ogg";

    private Application app;
    private StreamServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;
    private final List<Intent> errors = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        serve(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache(INDEX, null);
        receive(P + "AudioCache.broadcast.ERROR", errors::add);
        startCacheService();
    }

    /** LocalBroadcastManager outlives a test, so the receivers and the service go with it. */
    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) controller.destroy();
        server.stop();
    }

    /** The stand-in server serves the assets as remote files; the screens find it at their setting's port. */
    private void serve(int port) throws IOException {
        if (server != null) server.stop();
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        base = "http://127.0.0.1:" + server.start(port) + "/";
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
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Binds a new AudioCacheService and selects the test's index file, as a screen does. */
    private void startCacheService() {
        Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceReference.get();
        service.setCacheFile(INDEX);
        runServices();
        errors.clear(); // a first start finds no index file, and says so
    }

    /** Plays the host's part: runs the services that were started, and delivers broadcasts. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String download(String uri) throws InterruptedException {
        assertTrue(service.download(uri));
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADED
                && new File(app.getFileStreamPath(INDEX).getPath()).exists());
        return service.getPath(uri);
    }

    @Test
    public void downloadShowsProgressAndSavesTheIndex() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receive(P + "FileDownloader.broadcast.PROGRESS",
                intent -> shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)));
        String uri = base + TONE;
        String path = download(uri);

        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + TONE.substring(6)).toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        Notification last = shown.get(shown.size() - 1);
        assertEquals("tone_2.ogg", last.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3836, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3836, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String index = new String(Files.readAllBytes(app.getFileStreamPath(INDEX).toPath()), "UTF-8");
        assertTrue(index.contains(uri.replace("/", "\\/")));
        // Done: the service leaves the foreground and its notification goes.
        assertEquals(null, shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNothing() throws Exception {
        // The stand-in's stream never ends, so the download is still running when it is cancelled.
        String uri = base;
        assertTrue(service.download(uri));
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void htmlPageOrErrorAnswerIsNotKept() throws Exception {
        for (String uri : new String[] {base + "html/tone_2.ogg", base + "error/tone_2.ogg"}) {
            assertTrue(service.download(uri));
            waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.ERROR);
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.FILE").contains("500"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = base + TONE;
        String path = download(uri);
        assertTrue(service.deleteDownload(uri));
        waitFor(() -> !service.isDownloaded(uri));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        // A path that can't be deleted: a directory that is not empty.
        path = download(uri);
        new File(path).delete();
        new File(path, "inside").mkdirs();
        assertTrue(service.deleteDownload(uri));
        String expected = app.getString(R.string.unable_to_delete_file, path);
        waitFor(() -> !errors.isEmpty());
        assertEquals(expected, errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void indexIsLoadedBackAfterARestart() throws Exception {
        String uri = base + TONE;
        String path = download(uri);
        controller.destroy();
        controller = null;
        // A new process: the static table of maps is empty again.
        AudioCacheService.registerCache(INDEX, null);
        startCacheService();
        waitFor(() -> service.isDownloaded(uri));
        assertEquals(path, service.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

}
