package com.mivorio.dev717264.app887920;

import android.widget.TextView;

/**
 * Playlist screen 461186. Its track-info helpers are Audio461186$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info). The genre is shown in the year
 * section, under its own heading, the comment in the stream section.
 */
public class Audio461186 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastErrorMessage;

    public Audio461186() {
        super(Audio461186_PlaylistManager.class, R.string.Audio461186_activity_title, R.array.Audio461186_track_files,
                R.array.Audio461186_track_titles, R.array.Audio461186_track_descriptions,
                R.array.Audio461186_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461186_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461186_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461186_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461186_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461186$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461186$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461186$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461186$19(this);
    }

    @Override
    String getLastBadHtml() {
        return lastErrorMessage;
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
        infoDescription = item.description;
        updateTrackInfoViews();
        showTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }
}
