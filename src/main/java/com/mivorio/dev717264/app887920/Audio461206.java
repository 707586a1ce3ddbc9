package com.mivorio.dev717264.app887920;

import android.widget.TextView;

/**
 * Playlist screen 461206. Its track-info helpers are Audio461206$16 (stream status), $17 (tags),
 * $18 (title and URI only) and $19 (no track info). The genre is shown in the year section, under
 * its own heading, the comment in the stream section and the track's URI in the description
 * section.
 */
public class Audio461206 extends PlaylistActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoLoaded;
    /** Written by the stream callback when a status fetch fails. */
    volatile String trackInfoErrorMessage;

    public Audio461206() {
        super(Audio461206_PlaylistManager.class, R.string.Audio461206_activity_title, R.array.Audio461206_track_files,
                R.array.Audio461206_track_titles, R.array.Audio461206_track_descriptions,
                R.array.Audio461206_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461206_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461206_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461206_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461206_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461206$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461206$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461206$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461206$19(this);
    }

    @Override
    String getLastBadHtml() {
        return trackInfoErrorMessage;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        trackTitle = getStreamTitle(item, info);
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = getStreamStatus(info);
        trackPath = item.uri;
        updateTrackInfoViews();
        trackInfoLoaded = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }
}
