/*
 * Binds playlist screen 461173 to Audio461173_PlaylistManager and creates a fresh track-info
 * helper per request. Each helper holds the item it was made for. The tag and fallback helpers
 * remove dialog 3, then write the info fields inherited from TrackInfoPlaylistActivity, refresh
 * the views, set showingTrackInfo and show dialog 2. The failure helper only removes dialog 3 and
 * toasts. Stream results go through the inherited showTrackInfo.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Playlist screen 461173. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info).
 */
public class Audio461173 extends TrackInfoPlaylistActivity {
    public Audio461173() {
        // Every Audio screen shown passes this same row layout; only the manager class and
        // resource arrays differ.
        super(Audio461173_PlaylistManager.class, R.string.Audio461173_activity_title, R.array.Audio461173_track_files,
                R.array.Audio461173_track_titles, R.array.Audio461173_track_descriptions,
                R.array.Audio461173_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461173_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        // This screen and Audio461179 ask isLoadingOrExpanding; the other screens shown ask
        // isLoading.
        return Audio461173_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read and written through static calls on the manager class, not kept on
        // this activity instance.
        return Audio461173_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461173_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        // A new callback per item ties a result to the item that was asked about, not to whatever
        // is selected later.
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

    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        final Audio461173 outer;
        final AudioItem item;

        StreamInfoCallback(final Audio461173 audio461173, final AudioItem item) {
            outer = audio461173;
            this.item = item;
        }

        @Override
        public final void onLoaded(final TrackInfo2 trackInfo2) {
            outer.showTrackInfo(item, trackInfo2);
        }

        @Override
        public final void onError(final String errorMessage, final int errorCode) {
            // Only codes -3 and -1 keep their message in lastBadHtml; other errors are ignored.
            if (errorCode == -3 || errorCode == -1) {
                outer.lastBadHtml = errorMessage;
            }
        }
    }

    static final class TagsListener implements TrackInfoListener {
        final Audio461173 outer;
        final AudioItem item;

        TagsListener(final Audio461173 audio461173, final AudioItem item) {
            this.outer = audio461173;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed and the info reset before any field is written.
            outer.removeDialog(3);
            this.outer.resetTrackInfo();
            this.outer.trackInfoTitle = this.item.title;
            // A null trackInfo still opens dialog 2, with artist, album and year set to empty
            // strings.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Tags carry no stream status, so the shoutcast field is cleared.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            this.outer.updateTrackInfoViews();
            // showingTrackInfo is set before dialog 2 is shown.
            outer.showingTrackInfo = true;
            // Here the dialog is prepared after the fields are written and bound. ItemInfoFallback
            // prepares it before writing them.
            this.outer.prepareTrackInfoDialog();
            this.outer.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audio461173 outer;
        final AudioItem item;

        ItemInfoFallback(final Audio461173 audio461173, final AudioItem item) {
            outer = audio461173;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills the dialog from the item alone: its title and description, with every other
            // field empty.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio461173 outer;

        TrackInfoFailure(final Audio461173 audio461173) {
            outer = audio461173;
        }

        @Override
        public final void run() {
            // No info dialog opens on this path; the user sees only the toast.
            outer.removeDialog(3);
            // The duration 1 equals Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
