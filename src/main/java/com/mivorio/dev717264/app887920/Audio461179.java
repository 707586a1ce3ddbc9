/*
 * Binds screen 461179 to Audio461179_PlaylistManager and counts the playlist as busy while it is
 * loading or expanding. showTrackInfo handles live stream results. After removing dialog 3 and
 * resetting, it writes the stream title, blanks the tag fields and puts the server status in
 * trackInfoComment. It then binds the views, sets trackInfoLoaded, and prepares and shows dialog
 * 2. Error text recorded by the stream callback is read back through getLastBadHtml.
 */
package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461179. Its track-info helpers are MetadataLoadCallback (stream status),
 * TrackInfoLoadListener (tags), TrackInfoUpdateTask (title and description only) and
 * TrackInfoErrorTask (no track info). The comment section shows a live stream's status.
 */
public class Audio461179 extends PlaylistActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Becomes true whenever dialog 2 is shown with info; nothing in this file clears it.
     */
    boolean trackInfoLoaded;
    /** Written by the stream callback when a status fetch fails. */
    volatile String metadataErrorUrl;

    public Audio461179() {
        super(Audio461179_PlaylistManager.class, R.string.Audio461179_activity_title, R.array.Audio461179_track_files,
                R.array.Audio461179_track_titles, R.array.Audio461179_track_descriptions,
                R.array.Audio461179_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461179_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461179_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461179_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461179_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new MetadataLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoUpdateTask(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String getLastBadHtml() {
        // Returns whatever the stream callback last stored. It stays null until a failure is
        // recorded.
        return metadataErrorUrl;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        trackInfoTitle = getStreamTitle(item, info);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The status goes into the comment slot, which setTrackInfoViews receives in fifth place,
        // where other screens pass a shoutcast string.
        trackInfoComment = getStreamStatus(info);
        trackInfoDescription = item.description;
        updateTrackInfoViews();
        trackInfoLoaded = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    /**
     * Pushes the six fields to the dialog views in slot order; call it after the fields are
     * written.
     */
    void updateTrackInfoViews() {
        setTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment,
                trackInfoDescription);
    }
}
