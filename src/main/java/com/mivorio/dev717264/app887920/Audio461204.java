/*
 * Connects the shared track-info playlist screen to Audio461204_PlaylistManager. The base class's
 * hooks go to the manager's static methods, and each track-info request gets a new helper object
 * from one of the four factories.
 */
package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461204. Its track-info helpers are Audio461204$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info).
 */
public class Audio461204 extends TrackInfoPlaylistActivity {
    public Audio461204() {
        super(Audio461204_PlaylistManager.class, R.string.Audio461204_activity_title, R.array.Audio461204_track_files,
                R.array.Audio461204_track_titles, R.array.Audio461204_track_descriptions,
                R.array.Audio461204_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461204_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        // The manager's loading-or-expanding check receives this activity and its result is
        // returned unchanged.
        return Audio461204_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461204_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // The playlist goes through the manager's static setter, so it is not stored in any field
        // of this activity.
        Audio461204_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461204$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461204$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461204$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        // The failure helper is built from this activity alone, and no AudioItem is passed as it
        // is to the other three factories.
        return new Audio461204$19(this);
    }
}
