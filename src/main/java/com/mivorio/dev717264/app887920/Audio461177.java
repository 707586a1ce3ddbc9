package com.mivorio.dev717264.app887920;

/**
 * Playlist screen 461177. Its track-info helpers are TrackLoadListener (stream status, nested here
 * since Audio461175 has a top-level class of that name), TrackInfoReceiver (tags), ShowTrackRunnable
 * (title and URI only) and TrackInfoFailedRunnable (no track info). The title a track's tags give
 * follows the item's title; the URI is shown in the description section.
 */
public class Audio461177 extends PlaylistActivity {
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackExtra;
    String itemUrl;
    boolean trackLoaded;
    /** Written by the stream callback when a status fetch fails. */
    volatile String errorMessage;

    public Audio461177() {
        super(Audio461177_PlaylistManager.class, R.string.Audio461177_activity_title, R.array.Audio461177_track_files,
                R.array.Audio461177_track_titles, R.array.Audio461177_track_descriptions,
                R.array.Audio461177_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461177_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461177_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461177_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461177_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    String getLastBadHtml() {
        return errorMessage;
    }

    /** Shows a live stream's title, the song its server names and the server's status. */
    static void applyLoadResult(Audio461177 audio, AudioItem item, TrackInfo2 track) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.itemTitle = item.title;
        audio.trackTitle = track.getSongTitle();
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackExtra = audio.getStreamStatus(track);
        audio.itemUrl = item.uri;
        bindTrackView(audio);
        audio.trackLoaded = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    static void bindTrackView(Audio461177 audio) {
        String eol = System.getProperty("line.separator");
        audio.setTrackInfoViews(audio.trackTitle != null && audio.trackTitle.length() > 0
                ? audio.itemTitle + eol + eol + audio.trackTitle : audio.itemTitle,
                audio.trackArtist, audio.trackAlbum, "", audio.trackExtra, audio.itemUrl);
    }

    /**
     * Callback for track loading results.
     */
    final class TrackLoadListener implements MetadataFetchTask.LoadCallback {
        private final Audio461177 audio;
        private final AudioItem item;

        TrackLoadListener(Audio461177 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo2 track) {
            Audio461177.applyLoadResult(audio, item, track);
        }

        @Override
        public final void onError(String error, int code) {
            // Only codes -3 and -1 keep the message; any other error code leaves errorMessage as it
            // was.
            if (code == -3 || code == -1) {
                audio.errorMessage = error;
            }
        }
    }
}
