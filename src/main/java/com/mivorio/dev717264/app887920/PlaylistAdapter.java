package com.mivorio.dev717264.app887920;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title, description and, on the current row, the service's play
 * state. A tap plays the row (OnItemClickListener); a long press opens the screen's context menu
 * for the row (OnItemContextMenuListener, then Activity.onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        /** position may be -1 (a row with no adapter position). */
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        /** Entries take the action as group id and the position as item id. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final int CURRENT_ROW_COLOR = 0x4080CBC4;

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Swaps the list; the adapter itself stays, so the scroll position is kept. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(current && playlist.playbackState != null ? playlist.playbackState.name() : "");
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    /**
     * The row's entry in the screen's cache index (AudioNNN_cache.dat, the file the screen gives
     * AudioCacheService), or an empty item.
     */
    CacheItem getCacheItem(int position) {
        AudioItem item = (AudioItem) getItem(position);
        AudioCacheMap cache = AudioCacheService.getCache(context.getClass().getSimpleName() + "_cache.dat");
        return item != null && cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /** Adds the download and play entries (groups 11 to 19) that fit the row's state. */
    void addCacheAndPlayItems(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) return;
        CacheItem cached = getCacheItem(position);
        boolean current = playlist.isCurrentIndex(position);
        boolean playing = current && playlist.playbackState == AudioService.PlaybackState.Playing;
        boolean paused = current && playlist.playbackState == AudioService.PlaybackState.Paused;
        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cached.downloaded) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (cached.downloaded) {
            menu.add(14, position, 0, R.string.audio_context_menu_play_downloaded);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // The screens on PlaylistActivity handle track info alone.
            if (!(contextMenuListener instanceof PlaylistActivity)) {
                addCacheAndPlayItems(menu, position);
            }
        }
    }
}
