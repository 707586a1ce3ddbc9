/*
 * Playlist screen 461175 keeps its own track-info strings and shown flag and binds to
 * Audio461175_PlaylistManager. setFullTrackInfo handles live stream results: it removes dialog 3,
 * resets, writes the stream title and status, binds the views, then prepares and shows dialog 2.
 * getLastBadHtml exposes the last error text the stream callback recorded.
 */
package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461175. Its track-info helpers are TrackLoadListener (stream status),
 * TrackInfoHandler (tags), TrackInfoFallback (title and description only) and ToastErrorRunnable
 * (no track info).
 */
public class Audio461175 extends PlaylistActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set to true each time dialog 2 shows track info; nothing in this file sets it back to false.
     */
    boolean showingTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastBadHtml;

    public Audio461175() {
        super(Audio461175_PlaylistManager.class, R.string.Audio461175_activity_title, R.array.Audio461175_track_files,
                R.array.Audio461175_track_titles, R.array.Audio461175_track_descriptions,
                R.array.Audio461175_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461175_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        // Only plain loading counts as busy here, not expanding.
        return Audio461175_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461175_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461175_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoHandler(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new ToastErrorRunnable(this);
    }

    @Override
    String getLastBadHtml() {
        return lastBadHtml;
    }

    /** Shows a live stream's title and its server's status. */
    void setFullTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        // A stream result has no tags, so artist, album and year are blanked and the server status
        // goes into the shoutcast slot.
        trackTitle = getStreamTitle(item, info);
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = getStreamStatus(info);
        trackDescription = item.description;
        // The views are bound before the dialog is prepared and shown, so dialog 2 opens with
        // these values.
        setTrackInfoDialogValues();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void setTrackInfoDialogValues() {
        // The argument order is title, artist, album, year, stream and description; other screens
        // put different fields into these same slots.
        setTrackInfoViews(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }
}
