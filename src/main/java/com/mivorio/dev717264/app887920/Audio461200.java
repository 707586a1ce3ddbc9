/*
 * Connects the shared track-info playlist screen to Audio461200_PlaylistManager. The constructor
 * gives the base class its resource IDs, the four accessors forward to the manager's static
 * methods, and the four factories give each track-info request its own helper object.
 */
package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461200. Its track-info helpers are Audio461200$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info).
 */
public class Audio461200 extends TrackInfoPlaylistActivity {
    public Audio461200() {
        // The resource IDs go in a fixed order: the title string, then the files, titles,
        // descriptions and types arrays, then the row layout.
        super(Audio461200_PlaylistManager.class, R.string.Audio461200_activity_title, R.array.Audio461200_track_files,
                R.array.Audio461200_track_titles, R.array.Audio461200_track_descriptions,
                R.array.Audio461200_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461200_PlaylistManager.getPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461200_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461200_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461200_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        // A new helper is built for each request and holds this activity and the item it was made
        // for.
        return new Audio461200$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461200$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461200$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461200$19(this);
    }
}
