package com.mivorio.dev717264.app887920;

import android.widget.TextView;

/**
 * Playlist screen 461184. Its track-info helpers are Audio461184$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info). The genre is shown in the year
 * section, under its own heading, the comment in the stream section.
 */
public class Audio461184 extends PlaylistActivity {
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailDescription;
    boolean hasDetails;
    /** Written by the stream callback when a status fetch fails. */
    volatile String trackInfoError;

    public Audio461184() {
        super(Audio461184_PlaylistManager.class, R.string.Audio461184_activity_title, R.array.Audio461184_track_files,
                R.array.Audio461184_track_titles, R.array.Audio461184_track_descriptions,
                R.array.Audio461184_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461184_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461184_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461184_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461184_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461184$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461184$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461184$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461184$19(this);
    }

    @Override
    String getLastBadHtml() {
        return trackInfoError;
    }

    /** Shows a live stream's title and its server's status. */
    void onAudioInfoLoaded(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        detailTitle = getStreamTitle(item, info);
        detailArtist = "";
        detailAlbum = "";
        detailGenre = "";
        detailComment = getStreamStatus(info);
        detailDescription = item.description;
        updateDetails();
        hasDetails = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateDetails() {
        setTrackInfoViews(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }
}
