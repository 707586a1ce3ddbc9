package com.mivorio.dev717264.app887920;

import android.widget.TextView;

/**
 * Playlist screen 461185. Its track-info helpers are Audio461185$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info). The genre is shown in the year
 * section, under its own heading, the comment in the stream section and the track's URI in the
 * description section.
 */
public class Audio461185 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean showingTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastDownloadError;

    public Audio461185() {
        super(Audio461185_PlaylistManager.class, R.string.Audio461185_activity_title, R.array.Audio461185_track_files,
                R.array.Audio461185_track_titles, R.array.Audio461185_track_descriptions,
                R.array.Audio461185_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461185_PlaylistManager.getPrefsPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461185_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461185_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461185$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461185$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461185$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461185$19(this);
    }

    @Override
    String getLastBadHtml() {
        return lastDownloadError;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        infoTitle = getStreamTitle(item, info);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = getStreamStatus(info);
        infoFileName = item.uri;
        updateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }
}
