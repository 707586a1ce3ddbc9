package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461193. Its track-info helpers are Audio461193$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info). The comment is shown in the stream
 * section.
 */
public class Audio461193 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastDownloadError;

    public Audio461193() {
        super(Audio461193_PlaylistManager.class, R.string.Audio461193_activity_title, R.array.Audio461193_track_files,
                R.array.Audio461193_track_titles, R.array.Audio461193_track_descriptions,
                R.array.Audio461193_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461193_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461193_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461193_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461193_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461193$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461193$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461193$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461193$19(this);
    }

    @Override
    String getLastBadHtml() {
        return lastDownloadError;
    }

    /** Shows a live stream's title and its server's status. */
    void onDownloadResult(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        infoTitle = getStreamTitle(item, info);
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = getStreamStatus(info);
        infoDescription = item.description;
        refreshInfoText();
        trackInfoShown = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void refreshInfoText() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
