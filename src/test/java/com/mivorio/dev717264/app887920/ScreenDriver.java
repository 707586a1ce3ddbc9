package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The base of the screen tests: Host plays the phone, and these steps play the user on the screen
 * that is open (a playlist in a RecyclerView, its rows' context menus, the player's controls).
 * Below them, the jobs that several screens do alike, each checked on the screen it is given.
 */
public abstract class ScreenDriver {
    static final String P = "com.mivorio.dev717264.app887920.";
    static final String EOL = System.getProperty("line.separator");
    final Host host = new Host();
    ActivityController<? extends Activity> controller;
    Activity screen;

    @Before
    public void startHost() throws Exception {
        host.start();
    }

    @After
    public void stopHost() throws Exception {
        close();
        host.stop();
    }

    /** Opens the screen by the intent, as the system does, after leaving the one shown before. */
    void open(Intent intent) throws Exception {
        close();
        controller = host.launch(intent);
        screen = controller.get();
    }

    /** Taps the screen's entry in the launcher and opens the screen with the intent it sends. */
    void open(Class<?> screenClass) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        int index = asList(host.app.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screenClass.getName());
        launcher.onItemClick(null, null, index, index);
        open(shadowOf(launcher).getNextStartedActivity());
    }

    /** Leaves the screen, as going back does, and runs the services that starts. */
    void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            host.runServices();
        }
    }

    /** The playlist, laid out on a 480 x 1600 screen so that every row is there. */
    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    /** The titles the rows show; none while the playlist has no adapter yet. */
    List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String playing() {
        AudioItem item = host.audio.get().getCurrentItem();
        return host.audio.get().getPlaybackState() + " " + (item != null ? item.title : null);
    }

    /** The row's context menu, as the platform builds it on a long press. */
    ContextMenuBuilder menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the group from the row's context menu and runs the services it starts. */
    boolean select(int row, int group) throws Exception {
        return select(row, group, true);
    }

    boolean select(int row, int group, boolean run) throws Exception {
        ContextMenuBuilder menu = menu(row);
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

    /** Long-presses the row, taps the entry in the menu dialog the platform shows; gives its place. */
    int longPress(int row, String entry) throws Exception {
        row(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                host.runServices();
                return i;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    /** The second tone of the folder, a file on the stand-in server. */
    String remote(String folder) {
        return host.app.getString(R.string.stream_server_url) + "/files/" + folder + "/tone_2.ogg";
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opened from the launcher, the screen shows the rows its manager expanded and no track yet. */
    void opensWithItsPlaylist(Class<?> screenClass, List<String> titles) throws Exception {
        assertEquals(screenClass.getSimpleName(), titles, rowsAfterLeavingBeforeTheManagerAnswers(screenClass));
        open(screenClass);
        assertEquals(titles, rows());
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
    }

    /** Left before its manager has looked for a saved playlist, the screen shows the rows on return. */
    List<String> rowsAfterLeavingBeforeTheManagerAnswers(Class<?> screenClass) throws Exception {
        controller = Robolectric.buildActivity(screenClass.asSubclass(Activity.class)).setup();
        screen = controller.get();
        controller.pause().stop();
        host.runServices();
        controller.restart().resume();
        host.runServices();
        return rows();
    }

    /** A tap plays the first row; next, prev, a seek, pause (the time blinks where it does) and play drive the service. */
    void playsAndTheControlsWork(Class<?> screenClass, String first, String second, boolean blinks) throws Exception {
        open(screenClass);
        row(0).performClick();
        host.runServices();
        assertEquals("Playing " + first, playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Playing " + second, playing());
        assertEquals(second, text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Playing " + first, playing());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle(0);
        assertEquals(1500, host.audio.get().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        assertEquals("Paused " + first, playing());
        View time = screen.findViewById(R.id.time_current);
        Host.idle(500);
        assertEquals(blinks ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
        Host.idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals("Playing " + first, playing());
        click(R.id.pause);
    }

    /** The AutoPlayTrack extra plays that row once the playlist is there; the options menu stops it. */
    void autoPlaysTheTrackOfTheIntent(Class<?> screenClass) throws Exception {
        open(new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1));
        assertEquals("Playing Remote tone", playing());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertEquals("Stopped Remote tone", playing());
    }

    private String modes() {
        Playlist playlist = host.audio.get().getPlaylist();
        return playlist.shuffleMode + " " + playlist.repeatMode;
    }

    /** Shuffle and repeat, set from the indicators and the options menu, are kept across a restart. */
    void keepsShuffleAndRepeatAcrossARestart(Class<?> screenClass) throws Exception {
        open(screenClass);
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), toast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        open(screenClass);
        assertEquals(Playlist.ShuffleMode.SHUFFLE + " " + Playlist.RepeatMode.ALL_TRACKS, modes());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeat_is_off), toast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL + " " + Playlist.RepeatMode.OFF, modes());
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_shuffle);
    }

    /**
     * Shares the remote row (its shared text names it so, then its URL); refuses a sound without
     * storage or from a live stream; asks SetRingtoneService for the first row: gives that request.
     */
    Intent sharesAndSetsSounds(Class<?> screenClass, String folder, String first, String shared) throws Exception {
        open(screenClass);
        select(1, 4);
        assertEquals(host.app.getString(R.string.listening_to, shared + " " + remote(folder)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 3);
        String alarm = host.app.getString(R.string.alarm_sound);
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, alarm), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(2, 3);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, alarm), toast());
        host.ringtoneIntents.clear();
        select(0, 2);
        Intent set = host.ringtoneIntents.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(first, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        return set;
    }

    /** Refresh asks the screen's manager to expand again; there is no current track to go to. */
    void refreshesAndHasNoCurrentTrack(Class<?> screenClass) throws Exception {
        open(screenClass);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(P + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.runServices();
        assertEquals(5, rows().size());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), toast());
    }

    /**
     * The title and stream status of a row's info dialog, on a screen opened for it (Robolectric
     * prepares a managed dialog only when it creates it), after the progress dialog.
     */
    String trackInfo(Class<?> screenClass, int row) throws Exception {
        open(screenClass);
        Dialog before = ShadowDialog.getLatestDialog();
        select(row, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    /** Track info of the asset, the remote file with its artist tag, and the live stream, whose status page is online. */
    void showsTrackInfo(Class<?> screenClass, String folder, String first, String second) throws Exception {
        assertEquals(first + "|", trackInfo(screenClass, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote(folder)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        assertEquals(second + "|", trackInfo(screenClass, 1));
        assertEquals(screenClass.getSimpleName(), "Mivorio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        String live = trackInfo(screenClass, 2);
        assertTrue(live, live.startsWith("Live tone" + EOL + EOL + "tone|"
                + host.app.getString(R.string.metadata_status_online) + EOL + "Listeners: "));
    }

    /** Downloads the remote row and deletes it; plays it after downloading; cancels a queued download. */
    void downloadsPlaysCancelsAndDeletes(Class<?> screenClass, String folder, String second) throws Exception {
        open(screenClass);
        String uri = remote(folder);
        assertTrue(select(1, 12));
        host.waitFor(() -> host.cache.isDownloaded(uri));
        File first = new File(host.cache.getPath(uri));
        assertTrue(select(1, 19));
        host.waitFor(() -> !host.cache.isDownloaded(uri) && !first.exists());
        assertTrue(select(1, 11));
        host.waitFor(() -> host.cache.isDownloaded(uri) && playing().equals("Playing " + second));
        File file = new File(host.cache.getPath(uri));
        assertTrue(file.exists());
        assertEquals(second, text(R.id.track_title));
        click(R.id.pause);
        assertTrue(select(1, 19));
        host.waitFor(() -> !host.cache.isDownloaded(uri) && !file.exists());
        // Cancelled before the downloader has run: it stops before the first byte.
        assertTrue(select(1, 12, false));
        assertEquals(CacheItem.CacheState.QUEUED, host.cache.getItem(uri).state);
        assertTrue(select(1, 13));
        host.waitFor(() -> host.cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(host.cache.isDownloaded(uri));
    }
}
