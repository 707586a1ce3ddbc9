/*
 * Connects playlist screen 461210 to its own static playlist manager. The constructor passes the
 * manager class and the screen's resources (title, track files, titles, descriptions, types and
 * row layout) to TrackInfoPlaylistActivity. The overrides forward the prefix, loading and
 * current-playlist calls to Audio461210_PlaylistManager. Each create method builds a new helper on
 * every call, bound to this screen and, except the failure helper, to the given item.
 */
package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461210. Its track-info helpers are Audio461210$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info).
 */
public class Audio461210 extends TrackInfoPlaylistActivity {
    public Audio461210() {
        super(Audio461210_PlaylistManager.class, R.string.Audio461210_activity_title, R.array.Audio461210_track_files,
                R.array.Audio461210_track_titles, R.array.Audio461210_track_descriptions,
                R.array.Audio461210_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461210_PlaylistManager.getPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461210_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call with no instance argument, so every instance of this screen gets the
        // playlist the manager currently holds.
        return Audio461210_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461210_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461210$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461210$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461210$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461210$19(this);
    }
}
