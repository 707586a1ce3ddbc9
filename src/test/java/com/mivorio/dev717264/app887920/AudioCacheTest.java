package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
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
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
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
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461187> screen;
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
        if (screen != null) screen.pause().stop().destroy();
        if (controller != null) controller.destroy();
        server.stop();
    }

    /** The stand-in server serves the assets as remote files; the screens find it at their setting's port. */
    private void serve(int port) throws IOException, InterruptedException {
        if (server != null) server.stop();
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        for (int i = 0; ; i++) {
            try {
                base = "http://127.0.0.1:" + server.start(port) + "/";
                return;
            } catch (BindException e) { // another test run holds the setting's port for now
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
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
            } else if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(next, 0, 1);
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

    /** Opens Audio461187 by its intent with the player and this cache service bound, as the host binds them. */
    private void openScreen() throws Exception {
        serve(Uri.parse(app.getString(R.string.stream_server_url)).getPort());
        audio = Robolectric.buildService(AudioService.class).create();
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            Intent bind = new Intent(P + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
        }
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), controller.get().onBind(bind));
        screen = Robolectric.buildActivity(Audio461187.class, new Intent(app, Audio461187.class)).setup();
        waitFor(() -> row("High tone") >= 0);
    }

    private RecyclerView list() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private int row(String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter.getItem(i)).title)) return i;
        }
        return -1;
    }

    /** The row's context menu, as the platform builds it on a long press. */
    private ContextMenuBuilder menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int row) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void pick(int row, int group) {
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) screen.get().onContextItemSelected(menu.getItem(i));
        }
        runServices();
    }

    /** The player knows only the downloaded copy, so playing means playing the local file. */
    private void playableFile(String name) {
        File file = new File(service.getCacheDirectory(), name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void rowMenuDownloadsThenThePlayerUsesTheFile() throws Exception {
        openScreen();
        int row = row("Middle tone");
        String uri = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row)).uri;
        assertTrue(groups(row).containsAll(asList(11, 12)));
        pick(row, 12);
        waitFor(() -> service.isDownloaded(uri) && app.getFileStreamPath("Audio461187_cache.dat").exists());
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("Audio461187_cache.dat").toPath()), "UTF-8")
                .contains("tone_2.ogg"));
        assertEquals(asList(14, 19), groups(row).subList(groups(row).size() - 2, groups(row).size()));

        playableFile("tone_2.ogg");
        pick(row, 14);
        waitFor(() -> audio.get().isPlaying());
        assertEquals("Middle tone", audio.get().getCurrentItem().title);
        assertFalse(audio.get().isStreaming());

        pick(row, 19);
        waitFor(() -> !service.isDownloaded(uri));
        assertFalse(new File(service.getCacheDirectory(), "tone_2.ogg").exists());
        assertTrue(groups(row).containsAll(asList(11, 12)));
    }

    @Test
    public void playAfterDownloadingStartsTheTrackByItself() throws Exception {
        openScreen();
        playableFile("tone_3.ogg");
        pick(row("High tone"), 11);
        waitFor(() -> audio.get().isPlaying());
        assertEquals("High tone", audio.get().getCurrentItem().title);
        assertFalse(audio.get().isStreaming());
    }
}
