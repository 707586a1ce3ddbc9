/*
 * Binds a playlist screen to Audio461192_PlaylistManager and returns the four track-info helpers
 * that the parent TrackInfoPlaylistActivity asks for. Each helper is made with this activity and,
 * for the first three, the AudioItem in question.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Playlist screen 461192. Its track-info helpers are MetadataDownloadListener (stream status),
 * TrackInfoReadyListener (tags), ShowTrackInfoRunnable (title and description only) and
 * TrackInfoErrorRunnable (no track info, nested here since Audio461187 has a top-level class of that
 * name).
 */
public class Audio461192 extends TrackInfoPlaylistActivity {
    public Audio461192() {
        super(Audio461192_PlaylistManager.class, R.string.Audio461192_activity_title, R.array.Audio461192_track_files,
                R.array.Audio461192_track_titles, R.array.Audio461192_track_descriptions,
                R.array.Audio461192_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461192_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        // The parent's loading check is answered by the manager's isLoadingOrExpanding rather than
        // isLoading.
        return Audio461192_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The current playlist lives in the manager class and is reached by static calls.
        return Audio461192_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461192_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new MetadataDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReadyListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoErrorRunnable(this);
    }

    final class TrackInfoErrorRunnable implements Runnable {
        /**
         * The activity is passed in explicitly and is used both to remove the dialog and as the
         * toast's Context.
         */
        final Audio461192 outer;

        TrackInfoErrorRunnable(Audio461192 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Only dialog 3 is removed and a long toast is shown; no track-info field or flag is
            // touched, so the earlier values stay.
            Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
