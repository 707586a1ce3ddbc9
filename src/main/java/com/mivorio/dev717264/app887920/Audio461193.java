/*
 * Supplies a playlist screen's hooks to PlaylistActivity. The manager calls go to
 * Audio461193_PlaylistManager, and the factory methods give each track-info request a nested
 * helper that holds this activity and the item. Each success path removes dialog 3, resets the
 * info, fills the six info fields, pushes them to the views through refreshInfoText, sets
 * trackInfoShown and shows dialog 2. The failure path only removes dialog 3 and shows a toast.
 * Stream errors of code -1 or -3 leave the stream URI in lastDownloadError, which getLastBadHtml
 * returns.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Playlist screen 461193. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info). The comment is shown in the stream section.
 */
public class Audio461193 extends PlaylistActivity {
    /**
     * The six info fields are passed to setTrackInfoViews in this order. Every show path sets all
     * six before refreshInfoText, so no value is left over from an earlier track.
     */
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
        // Only codes -1 and -3 write this. After an I/O failure (-2) it still holds the URI of the
        // last such error, or null if there was none.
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
        // When the fetch failed, MetadataFetchTask passes TrackInfo2.emptyStreamInfo() here, not
        // null. So this path runs after onError too, and the dialog still opens.
        infoComment = getStreamStatus(info);
        infoDescription = item.description;
        refreshInfoText();
        trackInfoShown = true;
        // Here prepareTrackInfoDialog runs after the views are filled, as in TagsListener.
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void refreshInfoText() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        StreamInfoCallback(Audio461193 audio461193, AudioItem audioitem)
        {
            outer = audio461193;
            item = audioitem;
        }

        @Override
        public final void onLoaded(TrackInfo2 loadresult)
        {
            // Called on the main thread from MetadataFetchTask.onPostExecute. When the fetch
            // failed, onError has already run.
            outer.onDownloadResult(item, loadresult);
        }

        @Override
        public final void onError(String s, int i)
        {
            // The s argument is the stream URI, not a message. -1 is ERROR_HTTP_STATUS and -3 is
            // ERROR_BAD_HTML. ERROR_IO (-2) is not recorded.
            if(i == -3 || i == -1)
                outer.lastDownloadError = s;
        }

        final Audio461193 outer;
        final AudioItem item;
    }

    static final class TagsListener implements TrackInfoListener {
        TagsListener(Audio461193 audio461193, AudioItem audioitem)
        {
            outer = audio461193;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.infoTitle = item.title;
            // A null trackinfo still opens the dialog, with the item's title and description and
            // an empty artist, album and year.
            if(trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoYear = trackinfo.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // Tag results never carry a comment, so the stream section stays empty for files.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.refreshInfoText();
            outer.trackInfoShown = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }

        final Audio461193 outer;
        final AudioItem item;
    }

    static final class ItemInfoFallback implements Runnable {
        ItemInfoFallback(Audio461193 audio461193, AudioItem audioitem)
        {
            outer = audio461193;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // This is the same as the track-info callback without track data. Here prepareTrackInfoDialog
            // runs before the fields are set.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.refreshInfoText();
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }

        final Audio461193 outer;
        final AudioItem item;
    }

    static final class TrackInfoFailure implements Runnable {
        TrackInfoFailure(Audio461193 audio461193)
        {
            outer = audio461193;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG. No info field or trackInfoShown changes, and dialog
            // 2 is not shown.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio461193 outer;
    }
}
