/*
 * Backs a playlist screen whose track-info dialog shows genre, comment and the track's URI in
 * place of year, stream details and description. Playlist state is reached through static calls on
 * Audio461185_PlaylistManager. The parent obtains four helpers from the create methods. Each of
 * the three success paths removes dialog 3, calls resetTrackInfo, writes the six info fields,
 * pushes them with updateTrackInfoViews, sets showingTrackInfo and shows dialog 2. Stream errors
 * land in the volatile lastDownloadError, which getLastBadHtml returns.
 */
package com.mivorio.dev717264.app887920;

import android.widget.TextView;
import android.widget.Toast;

/**
 * Playlist screen 461185. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info). The genre is shown in the year section, under its own heading, the comment in
 * the stream section and the track's URI in the description section.
 */
public class Audio461185 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean showingTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastDownloadError;

    public Audio461185() {
        super(Audio461185_PlaylistManager.class, R.string.Audio461185_activity_title, R.array.Audio461185_track_files,
                R.array.Audio461185_track_titles, R.array.Audio461185_track_descriptions,
                R.array.Audio461185_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        // The prefix comes from the manager's getPrefsPrefix.
        return Audio461185_PlaylistManager.getPrefsPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461185_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio461185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461185_PlaylistManager.setCurrentPlaylist(playlist);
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
        // Holds the last message StreamInfoCallback stored for code -3 or -1; it is null until
        // such an error occurs.
        return lastDownloadError;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        infoTitle = getStreamTitle(item, info);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // The server status from getStreamStatus fills the comment field, and the item's URI
        // rather than its description fills the last section; artist, album and genre are blanked.
        infoComment = getStreamStatus(info);
        infoFileName = item.uri;
        updateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }

    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        final Audio461185 outer;
        final AudioItem item;

        StreamInfoCallback(Audio461185 activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(TrackInfo2 result)
        {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Codes -3 and -1 both keep the message; for instance, code -2 leaves
            // lastDownloadError as it was.
            if ((code == -3) || (code == -1)) {
                outer.lastDownloadError = message;
            }
        }
    }

    static final class TagsListener implements TrackInfoListener {
        final Audio461185 outer;
        final AudioItem item;

        TagsListener(Audio461185 activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.infoTitle = item.title;
            // Null tags still open the dialog, with artist, album and genre set to ""; the item's
            // title and URI are filled either way.
            if (trackInfo != null)
            {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            }
            else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // Tags give no comment here, so the comment section is left blank.
            outer.infoComment = "";
            outer.infoFileName = item.uri;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audio461185 outer;
        final AudioItem item;

        ItemInfoFallback(Audio461185 activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            // In this path prepareTrackInfoDialog runs before the fields are set; only the title
            // and URI are shown.
            outer.prepareTrackInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoFileName = item.uri;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio461185 outer;

        TrackInfoFailure(Audio461185 activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // The duration 1 is Toast.LENGTH_LONG; the info fields and showingTrackInfo are left
            // untouched.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
