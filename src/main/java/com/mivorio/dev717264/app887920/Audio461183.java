package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461183. Its track-info helpers are Audio461183$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info).
 */
public class Audio461183 extends TrackInfoPlaylistActivity {
    public Audio461183() {
        super(Audio461183_PlaylistManager.class, R.string.Audio461183_activity_title, R.array.Audio461183_track_files,
                R.array.Audio461183_track_titles, R.array.Audio461183_track_descriptions,
                R.array.Audio461183_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461183_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461183_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461183_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461183_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461183$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461183$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461183$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461183$19(this);
    }
}
