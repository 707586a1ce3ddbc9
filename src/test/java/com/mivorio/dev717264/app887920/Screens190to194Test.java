package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Audio461190, 461191 and 461194, each started by its intent as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Screens190to194Test {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final Class<?>[] SCREENS = {Audio461190.class, Audio461191.class, Audio461194.class};
    private static final String[] FOLDERS = {"Audio461190/playlist_17", "Audio461191/playlist_18", "Audio461194/playlist_21"};
    private static final String[] TONES = {"Bell tone", "Deep tone", "Soft tone", "Bright tone", "Chime tone", "Hum tone"};

    private final Host host = new Host();
    private final Application app = host.app;

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void runServices() throws Exception {
        host.runServices();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        host.waitFor(condition);
    }

    private ActivityController<? extends Activity> open(Class<?> screen) throws Exception {
        return host.launch(new Intent(app, screen));
    }

    private static List<String> rows(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Picks an entry of a row's long-press menu, built by the row's own listener. */
    private void pick(Activity screen, int row, String entry) {
        class RowMenu extends RoboMenu implements ContextMenu {
            RowMenu() {
                super(screen);
            }

            public ContextMenu setHeaderTitle(int title) { return this; }
            public ContextMenu setHeaderTitle(CharSequence title) { return this; }
            public ContextMenu setHeaderIcon(int icon) { return this; }
            public ContextMenu setHeaderIcon(Drawable icon) { return this; }
            public ContextMenu setHeaderView(View view) { return this; }
            public void clearHeader() { }
        }
        RowMenu menu = new RowMenu();
        RecyclerView list = screen.findViewById(R.id.recycler);
        View view = list.getChildAt(row);
        ((View.OnCreateContextMenuListener) list.getChildViewHolder(view)).onCreateContextMenu(menu, view, null);
        MenuItem item = menu.findMenuItem(entry);
        assertNotNull(entry, item);
        screen.onContextItemSelected(item);
    }

    private String playing() {
        AudioItem item = host.audio.get().getCurrentItem();
        return host.audio.get().getPlaybackState() + " " + (item != null ? item.title : null);
    }

    @Test
    public void opensWithItsExpandedPlaylist() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]).get();
            String a = TONES[2 * s], b = TONES[2 * s + 1];
            assertEquals(asList(a, b, "Live tone", a + " (1 s)", b + " (2 s)"), rows(screen));
        }
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            list.getChildAt(0).performClick();
            runServices();
            assertEquals("Playing " + TONES[2 * s], playing());
            click(screen, R.id.next);
            assertEquals("Playing " + TONES[2 * s + 1], playing());
            click(screen, R.id.prev);
            assertEquals("Playing " + TONES[2 * s], playing());
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
            Host.idle(0);
            assertTrue(Math.abs(host.audio.get().getCurrentPosition() - 600) < 100);
            click(screen, R.id.pause);
            assertEquals("Paused " + TONES[2 * s], playing());
            View time = screen.findViewById(R.id.time_current);
            int before = time.getVisibility();
            Host.idle(500);
            // Audio461190's own comments keep the time steady while paused; the others blink it.
            if (s == 0) assertEquals(before, time.getVisibility()); else assertNotEquals(before, time.getVisibility());
            click(screen, R.id.play);
            assertEquals("Playing " + TONES[2 * s], playing());
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            ActivityController<? extends Activity> controller = open(screenClass);
            Activity screen = controller.get();
            click(screen, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            click(screen, R.id.indicator_repeat);
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            controller.pause().stop().destroy();
            screen = open(screenClass).get();
            Playlist playlist = host.audio.get().getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE + " " + Playlist.RepeatMode.ALL_TRACKS, playlist.shuffleMode + " " + playlist.repeatMode);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL + " " + Playlist.RepeatMode.OFF, playlist.shuffleMode + " " + playlist.repeatMode);
        }
    }

    /** The track and sound type of the request the screen gave SetRingtoneService. */
    private String ringtoneRequest() throws Exception {
        runServices();
        Intent intent = host.ringtoneIntents.remove(0);
        AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        return item.title + " " + intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1);
    }

    @Test
    public void sharesAndSetsSoundsThroughSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]).get();
            pick(screen, 1, "Share");
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals("Listening to " + TONES[2 * s + 1] + " http://127.0.0.1:8941/files/" + FOLDERS[s] + "/tone_2.ogg",
                    share.getStringExtra(Intent.EXTRA_TEXT));
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
            runServices();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            pick(screen, 0, "Set as ringtone");
            assertEquals(TONES[2 * s] + " " + RingtoneManager.TYPE_RINGTONE, ringtoneRequest());
            pick(screen, 1, "Set as notification sound");
            assertEquals(TONES[2 * s + 1] + " " + RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest());
            pick(screen, 2, "Set as alarm sound");
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            pick(screen, 0, "Set as alarm sound");
            assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void refreshExpandsAgainAndThereIsNoCurrentTrackToGoTo() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]).get();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
            runServices();
            assertEquals(5, rows(screen).size());
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Track info of a row, on a screen opened for it: the host prepares a dialog only when it makes it. */
    private String trackInfo(Class<?> screenClass, int row) throws Exception {
        Activity screen = open(screenClass).get();
        int shown = ShadowDialog.getShownDialogs().size();
        pick(screen, row, "Track info");
        // The progress dialog shows first, then the track info.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 2 && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            assertEquals(TONES[2 * s] + "|", trackInfo(SCREENS[s], 0));
            assertEquals(TONES[2 * s + 1] + "|", trackInfo(SCREENS[s], 1));
            String live = trackInfo(SCREENS[s], 2);
            assertTrue(live, live.startsWith("Live tone\n\ntone|Stream is online\nListeners: "));
        }
    }

    @Test
    public void downloadsPlaysTheDownloadCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]).get();
            String remote = "http://127.0.0.1:8941/files/" + FOLDERS[s] + "/tone_2.ogg";
            pick(screen, 1, "Download");
            waitFor(() -> host.cache.isDownloaded(remote));
            pick(screen, 1, "Delete download");
            waitFor(() -> !host.cache.isDownloaded(remote));
            pick(screen, 1, "Download");
            pick(screen, 1, "Cancel download");
            waitFor(() -> host.cache.getItem(remote).state == CacheItem.CacheState.CANCELLED);
            pick(screen, 1, "Play after downloading");
            waitFor(() -> host.audio.get().isPlaying());
            assertEquals("Playing " + TONES[2 * s + 1], playing());
            click(screen, R.id.pause);
        }
    }
}
