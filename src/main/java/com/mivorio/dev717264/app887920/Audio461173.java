package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461173. Its track-info helpers are Audio461173$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info).
 */
public class Audio461173 extends TrackInfoPlaylistActivity {
    public Audio461173() {
        super(Audio461173_PlaylistManager.class, R.string.Audio461173_activity_title, R.array.Audio461173_track_files,
                R.array.Audio461173_track_titles, R.array.Audio461173_track_descriptions,
                R.array.Audio461173_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461173_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461173_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461173_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461173_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461173$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461173$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461173$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461173$19(this);
    }
}
