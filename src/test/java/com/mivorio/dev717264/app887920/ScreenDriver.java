package com.mivorio.dev717264.app887920;

import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The base of the screen tests: Host plays the phone, and these steps play the user on the screen
 * that is open (a playlist in a RecyclerView, its rows' context menus, the player's controls).
 */
public abstract class ScreenDriver {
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
}
