package com.mivorio.dev717264.app887920;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StreamServer;

/**
 * What a phone supplies to the app, under Robolectric: the stand-in stream server at the address
 * the app's setting names, the services the screens bind, the services they start (run as the
 * system runs them), mounted external storage, and media info for every data source the player
 * opens.
 */
final class Host {
    private static final String P = "com.mivorio.dev717264.app887920.";

    final Application app = RuntimeEnvironment.getApplication();
    /** Intents for SetRingtoneService, kept for the test to look at. */
    final List<Intent> ringtoneIntents = new ArrayList<>();
    ServiceController<AudioService> audio;
    AudioCacheService cache;
    private FileDownloader downloader;
    StreamServer server;

    Host start() throws Exception {
        server = new StreamServer(new File("stubs/tone.mp3"), new File("src/main/assets"));
        // The track arrays name the server's port; another run on this machine may hold it a while.
        for (int tries = 0; ; tries++) {
            try {
                server.start(Uri.parse(app.getString(R.string.stream_server_url)).getPort());
                break;
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            Intent bind = new Intent(P + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
        }
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
        return this;
    }

    void stop() {
        server.stop();
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services the app has started since the last call. */
    void runServices() throws Exception {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service == FileDownloader.class) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, 1);
            } else if (service == SetRingtoneService.class) {
                ringtoneIntents.add(intent);
            } else {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            }
        }
    }

    /** Runs services until the condition holds, five seconds at the most. */
    void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        Assert.assertTrue(condition.getAsBoolean());
    }

    /** Starts an activity by its intent, as the system does, and runs the services it starts. */
    Activity open(Intent intent) throws Exception {
        return launch(intent).get();
    }

    /** As open, giving the activity's controller, for the test to close, rotate or restart it. */
    ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
        runServices();
        return activity;
    }
}
