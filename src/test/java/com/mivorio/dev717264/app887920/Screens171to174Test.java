package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio461171, 461172 and 461174, each opened from the launcher's list, with Host as the phone. */
@RunWith(RobolectricTestRunner.class)
public class Screens171to174Test {
    private static final String P = "com.mivorio.dev717264.app887920.";
    private static final Class<?>[] SCREENS = {Audio461171.class, Audio461172.class, Audio461174.class};
    private static final String[] FOLDERS = {"Audio461171/playlist_1", "Audio461172/playlist_2", "Audio461174/playlist_4"};

    private final Host host = new Host();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() {
        close();
        host.stop();
    }

    /** Closes the screen, as leaving it does, so no screen of this test hears the next test's broadcasts. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen by the intent, as the system does, after closing the one shown before. */
    private void open(Intent intent) throws Exception {
        close();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        host.runServices();
    }

    /** Taps the screen's entry in the launcher and opens the screen with the intent it sends. */
    private void open(Class<?> screenClass) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        int index = asList(host.app.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screenClass.getName());
        launcher.onItemClick(null, null, index, index);
        open(shadowOf(launcher).getNextStartedActivity());
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String playing() {
        AudioItem item = host.audio.get().getCurrentItem();
        return host.audio.get().getPlaybackState() + " " + (item != null ? item.title : null);
    }

    /** Long-presses the row, as the platform builds its context menu, and picks the group's entry. */
    private boolean select(int row, int group, boolean run) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                if (run) host.runServices();
                return true;
            }
        }
        return false;
    }

    private boolean select(int row, int group) throws Exception {
        return select(row, group, true);
    }

    private static String remote(String folder) {
        return "http://127.0.0.1:8941/files/" + folder + "/tone_2.ogg";
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedByItsManager() throws Exception {
        List<String> tones = asList("Tone 440 Hz (1 s)", "Tone 523 Hz (2 s)", "Tone 392 Hz (1 s)", "Tone 494 Hz (2 s)",
                "Tone 349 Hz (1 s)", "Tone 587 Hz (2 s)");
        for (int s = 0; s < SCREENS.length; s++) {
            open(SCREENS[s]);
            assertEquals(asList("Asset tone", "Remote tone", "Live tone", tones.get(2 * s), tones.get(2 * s + 1)), rows());
            assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            list().findViewHolderForAdapterPosition(0).itemView.performClick();
            host.runServices();
            assertEquals("Playing Asset tone", playing());
            click(R.id.next);
            assertEquals("Playing Remote tone", playing());
            assertEquals("Remote tone", text(R.id.track_title));
            click(R.id.prev);
            assertEquals("Playing Asset tone", playing());
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            Host.idle(0);
            assertEquals(1500, host.audio.get().getCurrentPosition());
            assertEquals("0:01", text(R.id.time_current));
            click(R.id.pause);
            assertEquals("Paused Asset tone", playing());
            View time = screen.findViewById(R.id.time_current);
            int before = time.getVisibility();
            Host.idle(500);
            assertNotEquals(before, time.getVisibility());
            click(R.id.play);
            assertEquals("Playing Asset tone", playing());
            click(R.id.pause);
        }
    }

    @Test
    public void withoutItsPlaylistInTheServiceNextOnlyMovesTheCursor() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            host.audio.get().setPlaylist(null);
            click(R.id.next);
            click(R.id.next);
            assertEquals("Stopped null", playing());
            TextView state = list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state);
            assertEquals("Stopped", state.getText().toString());
        }
    }

    @Test
    public void anAutoPlayTrackExtraPlaysThatTrackOnOpen() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1));
            assertEquals("Playing Remote tone", playing());
            click(R.id.pause);
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            click(R.id.indicator_shuffle);
            assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            open(screenClass);
            click(R.id.indicator_repeat);
            assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
            assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
        }
    }

    @Test
    public void sharesAndSetsSoundsThroughSetRingtoneService() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            open(SCREENS[s]);
            select(1, 4);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(host.app.getString(R.string.listening_to, "Remote tone " + remote(FOLDERS[s])),
                    share.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(0, 3);
            assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            select(2, 3);
            assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            host.ringtoneIntents.clear();
            select(0, 2);
            Intent set = host.ringtoneIntents.get(0);
            assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(FOLDERS[s], set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals("Asset tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackTellsThereIsNone() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            open(screenClass);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(P + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND",
                    shadowOf(host.app).peekNextStartedService().getAction());
            host.runServices();
            assertEquals(5, rows().size());
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The info dialog of a row, in a fresh screen: Robolectric prepares a managed dialog only once. */
    private String trackInfo(Class<?> screenClass, int row) throws Exception {
        open(screenClass);
        select(row, 6);
        Host.idle(0);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        String eol = System.getProperty("line.separator");
        for (Class<?> screenClass : SCREENS) {
            assertEquals("Asset tone", trackInfo(screenClass, 0));
            assertEquals("Remote tone", trackInfo(screenClass, 1));
            assertEquals("Live tone" + eol + eol + "tone", trackInfo(screenClass, 2));
            TextView shoutcast = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            assertTrue(shoutcast.getText().toString().startsWith(host.app.getString(R.string.metadata_status_online)));
        }
    }

    @Test
    public void downloadsPlaysTheDownloadCancelsAndDeletes() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            open(SCREENS[s]);
            String uri = remote(FOLDERS[s]);
            assertTrue(select(1, 11));
            host.waitFor(() -> host.cache.isDownloaded(uri));
            host.waitFor(() -> playing().equals("Playing Remote tone"));
            File file = new File(host.cache.getPath(uri));
            assertTrue(file.exists());
            click(R.id.pause);
            assertTrue(select(1, 19));
            host.waitFor(() -> !host.cache.isDownloaded(uri));
            assertFalse(file.exists());
            // Cancelled before the downloader has run: it stops before the first byte.
            assertTrue(select(1, 12, false));
            assertEquals(CacheItem.CacheState.QUEUED, host.cache.getItem(uri).state);
            assertTrue(select(1, 13));
            host.waitFor(() -> host.cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
            assertFalse(host.cache.isDownloaded(uri));
        }
    }
}
