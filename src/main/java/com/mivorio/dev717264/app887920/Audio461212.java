/*
 * Works like screen 461210, but it extends PlaylistActivity and keeps the six track-info strings
 * itself. showTrackInfo fills those strings for a live stream: the title comes from
 * getStreamTitle, the server status goes into the comment slot, the tag slots are blanked and the
 * description comes from the item. It then pushes the strings to the views and opens dialog 2. The
 * stream callback stores a failed status fetch in metadataError, and getLastBadHtml hands that
 * value back.
 */
package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461212. Its track-info helpers are Audio461212$16 (stream status), $17 (tags),
 * $18 (title and description only) and $19 (no track info). The comment is shown in the stream
 * section.
 */
public class Audio461212 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String metadataError;

    public Audio461212() {
        super(Audio461212_PlaylistManager.class, R.string.Audio461212_activity_title, R.array.Audio461212_track_files,
                R.array.Audio461212_track_titles, R.array.Audio461212_track_descriptions,
                R.array.Audio461212_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461212_PlaylistManager.getPackagePrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461212_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461212_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461212_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio461212$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio461212$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio461212$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audio461212$19(this);
    }

    @Override
    String getLastBadHtml() {
        // Null until the stream callback stores a failure; a later successful fetch does not clear
        // it here.
        return metadataError;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        // The reset runs first, and every slot is overwritten right after, so nothing from an
        // earlier track survives.
        resetTrackInfo();
        infoTitle = getStreamTitle(item, info);
        // Streams carry no tags, so artist, album and year are set to empty strings rather than
        // left from a previous track.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = getStreamStatus(info);
        infoDescription = item.description;
        updateTrackInfoViews();
        // Set before prepareTrackInfoDialog runs, so the dialog preparation already sees the flag
        // as true.
        showTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    /**
     * Passes the six strings in the order setTrackInfoViews takes them; call it only after the
     * fields are assigned.
     */
    void updateTrackInfoViews() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
