/*
 * Backs one playlist screen whose track-info dialog is filled from six string fields kept on the
 * activity. The parent PlaylistActivity reads playlist state through static calls on
 * Audio461176_PlaylistManager. It gets one helper per outcome from the create methods: a
 * stream-status callback, a tags listener, a title-and-description fallback and a failure toast.
 * Each success path removes dialog 3, calls resetTrackInfo, writes all six fields, pushes them
 * with updateTrackInfoViews, sets trackInfoShown and shows dialog 2. The stream callback's errors
 * go to the volatile trackInfoError, which getLastBadHtml hands back.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Playlist screen 461176. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info). The summary is shown in the year section, the details in the stream section.
 */
public class Audio461176 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoSummary;
    String infoDetails;
    String infoDescription;
    /**
     * Set true by every path here that shows dialog 2; nothing in this class clears it.
     */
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
        // The current playlist is read from and written to the manager class by static calls, so
        // it is not held in a field of this activity.
        return Audio461176_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461176_PlaylistManager.setCurrentPlaylist(playlist);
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
        // Returns the last message onError stored for code -3 or -1; it stays null until such an
        // error arrives, and a later error with any other code leaves the old message in place.
        return trackInfoError;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        // getStreamTitle and getStreamStatus derive the title and the details text from the
        // fetched stream info; artist, album and summary are blanked to "" so no earlier track's
        // values remain.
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

    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        final Audio461176 audio;
        final AudioItem item;

        StreamInfoCallback(Audio461176 myAudio, final AudioItem item) {
            this.audio = myAudio;
            this.item = item;
        }

        @Override
        public final void onLoaded(final TrackInfo2 trackInfo) {
            this.audio.showTrackInfo(this.item, trackInfo);
        }

        @Override
        public final void onError(final String detail, final int code) {
            // Only codes -3 and -1 record the detail, both in the same way; for example, code -2
            // changes nothing, so getLastBadHtml keeps returning the earlier message, or null.
            if(code == -3) {
                this.audio.trackInfoError = detail;
            } else if(code == -1) {
                this.audio.trackInfoError = detail;
            }
        }
    }

    static final class TagsListener implements TrackInfoListener {
        final Audio461176 audio;
        final AudioItem item;

        TagsListener(Audio461176 myAudio, final AudioItem item) {
            this.audio = myAudio;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.infoTitle = item.title;
            // A null trackInfo still opens the dialog, with artist, album and summary set to ""
            // and only the item's title and description filled.
            if(trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoSummary = trackInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoSummary = "";
            }
            // Tags carry no stream status, so the details field is cleared.
            audio.infoDetails = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.trackInfoShown = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audio461176 audio;
        final AudioItem item;

        ItemInfoFallback(Audio461176 myAudio, final AudioItem item) {
            this.audio = myAudio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // In this path prepareTrackInfoDialog runs before the fields are written; the dialog
            // then shows only the item's own title and description.
            audio.prepareTrackInfoDialog();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoSummary = "";
            audio.infoDetails = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.trackInfoShown = true;
            audio.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio461176 audio;

        TrackInfoFailure(Audio461176 myAudio) {
            this.audio = myAudio;
        }
        @Override
        public final void run() {
            audio.removeDialog(3);
            // Only removes dialog 3 and shows a long toast; no info field and not trackInfoShown
            // changes, so the previous values stay.
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
