package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461176. Its track-info helpers are Audio461176$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info). The summary is shown in the year
 * section, the details in the stream section.
 */
public class Audio461176 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoSummary;
    String infoDetails;
    String infoDescription;
    boolean trackInfoShown;
    /** Written by the stream callback when a status fetch fails. */
    volatile String trackInfoError;

    public Audio461176() {
        super(Audio461176_PlaylistManager.class, R.string.Audio461176_activity_title, R.array.Audio461176_track_files,
                R.array.Audio461176_track_titles, R.array.Audio461176_track_descriptions,
                R.array.Audio461176_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461176_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461176_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461176_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461176_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461176$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461176$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461176$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461176$19(this);
    }

    @Override
    String getLastBadHtml() {
        return trackInfoError;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        infoTitle = getStreamTitle(item, info);
        infoArtist = "";
        infoAlbum = "";
        infoSummary = "";
        infoDetails = getStreamStatus(info);
        infoDescription = item.description;
        updateTrackInfoViews();
        trackInfoShown = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoSummary, infoDetails, infoDescription);
    }
}
