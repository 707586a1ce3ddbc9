/*
 * Binds screen 461184 to its manager's loaded playlist and keeps its own detail strings. Every
 * path that shows details removes dialog 3 first, fills the fields, then calls updateDetails and
 * shows dialog 2. Because updateDetails relabels the year section after binding, that relabel
 * holds on each of those paths. The failure helper only removes dialog 3 and toasts. Stream error
 * text kept in trackInfoError is returned by getLastBadHtml.
 */
package com.mivorio.dev717264.app887920;

import android.widget.TextView;
import android.widget.Toast;

/**
 * Playlist screen 461184. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info). The genre is shown in the year section, under its own heading, the comment in
 * the stream section.
 */
public class Audio461184 extends PlaylistActivity {
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailDescription;
    /**
     * Becomes true whenever dialog 2 shows details; nothing in this file sets it back to false.
     */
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
        // This manager's accessors are getLoadedPlaylist and setLoadedPlaylist, where the other
        // managers use getCurrentPlaylist and setCurrentPlaylist.
        return Audio461184_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461184_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TagsListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new ItemInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    @Override
    String getLastBadHtml() {
        return trackInfoError;
    }

    /** Shows a live stream's title and its server's status. */
    void onAudioInfoLoaded(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        // The stream title is built from both the item and the fetched info.
        detailTitle = getStreamTitle(item, info);
        detailArtist = "";
        detailAlbum = "";
        // A stream result has no tags, so the genre slot is blanked and the server status goes
        // into the comment slot.
        detailGenre = "";
        detailComment = getStreamStatus(info);
        detailDescription = item.description;
        updateDetails();
        hasDetails = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateDetails() {
        // setTrackInfoViews runs first, and only then is the year heading set to Genre. The
        // heading text is a literal, not a string resource.
        setTrackInfoViews(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }

    /**
     * Forwards the loaded audio info for one item to its Audio461184.
     */
    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        /**
         * These hold the outer screen and the item this callback was made for, both fixed at
         * construction.
         */
        private final Audio461184 this$0;
        private final AudioItem val$item;
        StreamInfoCallback(Audio461184 paramAudio, AudioItem paramAudioItem) {
            this$0 = paramAudio;
            val$item = paramAudioItem;
        }

        @Override
        public final void onLoaded(TrackInfo2 audioInfo) {
            this$0.onAudioInfoLoaded(val$item, audioInfo);
        }

        @Override
        public final void onError(String logMsg, int whatId) {
            // Only codes -3 and -1 store the message as trackInfoError; other codes are ignored.
            switch (whatId) {
            // Case -3 falls through to -1, so both codes share one assignment and break.
            case -3:
            case -1:
                this$0.trackInfoError = logMsg;
                break;
            }
        }
    }

    static final class TagsListener implements TrackInfoListener {
        private final Audio461184 this$0;
        private final AudioItem val$item;

        TagsListener(Audio461184 paramAudio, AudioItem paramAudioItem) {
            this$0 = paramAudio;
            val$item = paramAudioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo paramTrackInfo) {
            // Starts the same way onAudioInfoLoaded does: dialog 3 is removed and the info reset
            // before any field is written.
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            this$0.detailTitle = val$item.title;
            // The genre tag is read here in place of a year. A null result blanks artist, album
            // and genre rather than keeping an earlier track's values.
            if (paramTrackInfo != null) {
                this$0.detailArtist = paramTrackInfo.artist;
                this$0.detailAlbum = paramTrackInfo.album;
                this$0.detailGenre = paramTrackInfo.genre;
            } else {
                this$0.detailArtist = "";
                this$0.detailAlbum = "";
                this$0.detailGenre = "";
            }
            // Tags carry no stream status, so the comment slot is left blank.
            this$0.detailComment = "";
            this$0.detailDescription = val$item.description;
            this$0.updateDetails();
            this$0.hasDetails = true;
            // The fields are written and bound before prepareTrackInfoDialog runs.
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        private final Audio461184 this$0;
        private final AudioItem val$item;

        ItemInfoFallback(Audio461184 paramAudio, AudioItem paramAudioItem) {
            this$0 = paramAudio;
            val$item = paramAudioItem;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void run() {
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            // Here prepareTrackInfoDialog runs before the fields are filled, the reverse of
            // TagsListener and onAudioInfoLoaded.
            this$0.prepareTrackInfoDialog();
            this$0.detailTitle = val$item.title;
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailGenre = "";
            this$0.detailComment = "";
            this$0.detailDescription = val$item.description;
            this$0.updateDetails();
            this$0.hasDetails = true;
            this$0.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        private final Audio461184 this$0;

        TrackInfoFailure(Audio461184 this$0) {
            this.this$0 = this$0;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed and a long toast shown; the detail fields and hasDetails
            // keep their previous values.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
