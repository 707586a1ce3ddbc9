package com.mivorio.dev717264.app887920;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The common part of the playlist screens whose main class is written from their helpers
 * (Audio461173, 461175, ...). The screen's playlist is built from its four track arrays, or, when
 * they name an expandable entry, loaded and expanded through the screen's own playlist manager; a
 * tapped row plays through AudioService; the row menu's "Track info" shows progress dialog 3 while
 * the loader that suits the track runs (live stream: MetadataFetchTask, asset: AssetTrackInfoTask,
 * other URI: StreamInfoTask), and the screen's helpers then fill and show dialog 2.
 * A screen passes its manager class and resource ids to the constructor and supplies its manager's
 * static calls, its four track-info helpers and the text its stream callback keeps on failure.
 */
public abstract class PlaylistActivity extends MivorioActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887920.PlaylistManager.extra.";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev717264.app887920.extra.TRACK_INDEX";

    final Class<?> managerClass;
    final int titleRes;
    final int filesRes;
    final int titlesRes;
    final int descriptionsRes;
    final int typesRes;
    final int rowLayoutRes;

    Playlist playlist;
    RecyclerView recyclerView;
    AudioService audioService;
    final Handler handler = new Handler();
    LocalBroadcastManager broadcastManager;
    /** Dialog 2's content, inflated from audio_track_info when first needed. */
    View trackInfoView;
    /** The item whose track info dialog 3 fetches; set before showDialog(3). */
    AudioItem pendingItem;
    TrackInfoTask<?, ?> infoTask;

    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            if (playlist != null) {
                adoptServicePlaylist();
                refreshPlaylistView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** The manager's results: a loaded or expanded playlist is shown; one that is not loaded is expanded. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getPlaylistManagerPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                playlist = getManagerPlaylist();
                adoptServicePlaylist();
                refreshPlaylistView();
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
        }
    };

    /** The rows are redrawn on the service's state changes while it plays this playlist. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlayingCurrentPlaylist() && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    PlaylistActivity(Class<?> managerClass, int titleRes, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes, int rowLayoutRes) {
        this.managerClass = managerClass;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The manager's prefix of actions and broadcasts. */
    abstract String getPlaylistManagerPrefix();

    /** True while the manager loads or expands. */
    abstract boolean isPlaylistLoading();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The helper that receives a live stream's status. */
    abstract MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item);

    /** The helper that receives the tags of an asset or a file. */
    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** The helper that shows the item's own title and description when its tags cannot be read. */
    abstract Runnable createTrackInfoFallback(AudioItem item);

    /** The helper that removes dialog 3 and says that there is no track info. */
    abstract Runnable createTrackInfoFailure();

    /** The text the stream callback kept from the last failed status fetch (the stream's URI). */
    abstract String getLastBadHtml();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return new ThemeHelper().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // While the manager is already loading, its broadcast brings the playlist.
        if (!isPlaylistLoading()) {
            if (Playlist.isExpandable(this, typesRes, filesRes)) {
                // A saved playlist up to a day old is used; an older or missing one is expanded again.
                loadPlaylist(86400000L);
            } else {
                playlist = createExpander().addTracks(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
                refreshPlaylistView();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class),
                playbackConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getPlaylistManagerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        IntentFilter stateFilter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        // A playlist the manager finished while this screen was stopped is taken up here.
        if (playlist == null && !isPlaylistLoading() && getManagerPlaylist() != null) {
            playlist = getManagerPlaylist();
            adoptServicePlaylist();
            refreshPlaylistView();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A PLAYLIST_NOT_LOADED sent while this screen was stopped left the manager without a
        // playlist: loading again answers now, and its NOT_LOADED starts the expansion.
        if (playlist == null && !isPlaylistLoading() && getManagerPlaylist() == null) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop() {
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        unbindService(playbackConnection);
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A late result must not post dialog work for a finished screen.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** An empty playlist with this screen's id and class, which the tracks or the manager fill. */
    private Playlist.PlaylistExpander createExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    String getPlaylistFileName() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, managerClass);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName());
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** The manager expands the playlist it holds, so this screen's empty one is handed over first. */
    void expandPlaylist() {
        setManagerPlaylist(createExpander().build());
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** True while the service holds this screen's playlist. */
    boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The service's instance of this playlist carries its current index and playback state. */
    void adoptServicePlaylist() {
        if (isPlayingCurrentPlaylist()) {
            playlist = audioService.getPlaylist();
        }
    }

    void refreshPlaylistView() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onItemClick(int position) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra(EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group is the action and the item id the track's position.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            // This happens after the context menu disappears, so the track info is fetched in
            // onPrepareDialog().
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(getTrackInfoView()).setPositiveButton(android.R.string.ok, null).create();
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                        }
                        resetTrackInfo();
                        removeDialog(3);
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            fetchTrackInfo(pendingItem);
        }
    }

    /**
     * Starts the loader for the item; its result goes to the screen's helpers. Without an item (a
     * progress dialog restored after the screen was recreated) there is nothing to fetch.
     */
    void fetchTrackInfo(AudioItem item) {
        if (item == null) {
            handler.post(createTrackInfoFailure());
        } else if (item.trackType.isLiveStream()) {
            // A stream whose status page failed before is not fetched again.
            if (isNewBadHtml(item.uri)) {
                MetadataFetchTask task = new MetadataFetchTask(createStreamInfoCallback(item));
                infoTask = task;
                task.execute(item.uri);
            } else {
                createStreamInfoCallback(item).onLoaded(TrackInfo2.emptyStreamInfo());
            }
        } else if (item.isAsset()) {
            try {
                AssetFileDescriptor descriptor = getAssets().openFd(
                        playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri);
                AssetTrackInfoTask task = new AssetTrackInfoTask(createTrackInfoListener(item));
                infoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                handler.post(createTrackInfoFallback(item));
            }
        } else {
            StreamInfoTask task = new StreamInfoTask(createTrackInfoListener(item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(getLastBadHtml());
    }

    /** Ends the request, so a later result or a recreation does not take it up again. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Readies dialog 2 for a new track: its text starts at the top. */
    void prepareTrackInfoDialog() {
        final View view = getTrackInfoView();
        // scrollTo works in a scroll view only after layout, hence post.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, 0);
            }
        });
    }

    View getTrackInfoView() {
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
        }
        return trackInfoView;
    }

    /** Copies the texts into dialog 2; a section whose text is empty is hidden. */
    void setTrackInfoViews(String title, String artist, String album, String year, String shoutcast,
            String description) {
        View view = getTrackInfoView();
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title
                : getString(R.string.track_has_no_title));
        setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void setTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** A live stream's title: the item's, then the song playing when its server names one. */
    String getStreamTitle(AudioItem item, TrackInfo2 info) {
        String eol = System.getProperty("line.separator");
        return info != null && info != TrackInfo2.emptyStreamInfo() && info.getSongTitle().length() > 0
                ? item.title + eol + eol + info.getSongTitle() : item.title;
    }

    /** The status lines of a live stream's server; "" when the fetch gave nothing usable. */
    String getStreamStatus(TrackInfo2 info) {
        if (info == null || info == TrackInfo2.emptyStreamInfo()) {
            return "";
        }
        String eol = System.getProperty("line.separator");
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                + getString(R.string.metadata_bitrate, info.bitrate);
    }
}
