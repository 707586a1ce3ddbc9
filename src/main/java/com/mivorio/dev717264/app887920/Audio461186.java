/*
 * Backs a playlist screen whose track-info dialog shows the genre under the year heading and the
 * stream status as a comment, while the description section keeps the item's description. Playlist
 * state goes through static getLoadedPlaylist and setLoadedPlaylist calls on
 * Audio461186_PlaylistManager. Four helpers returned by the create methods handle a stream status
 * result, a tag result, a fallback and a failure. The first three each remove dialog 3, call
 * resetTrackInfo, set all six info fields, refresh the views, set the showTrackInfo flag and show
 * dialog 2. Stream errors are kept in the volatile lastErrorMessage for getLastBadHtml.
 */
package com.mivorio.dev717264.app887920;

import android.widget.TextView;
import android.widget.Toast;

/**
 * Playlist screen 461186. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info). The genre is shown in the year section, under its own heading, the comment in
 * the stream section.
 */
public class Audio461186 extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * This field shares its name with the showTrackInfo method; it is set true on every successful
     * path and is never cleared in this class.
     */
    boolean showTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastErrorMessage;

    public Audio461186() {
        super(Audio461186_PlaylistManager.class, R.string.Audio461186_activity_title, R.array.Audio461186_track_files,
                R.array.Audio461186_track_titles, R.array.Audio461186_track_descriptions,
                R.array.Audio461186_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461186_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461186_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The manager's loaded playlist serves as this screen's current one.
        return Audio461186_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461186_PlaylistManager.setLoadedPlaylist(playlist);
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
        return lastErrorMessage;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        infoTitle = getStreamTitle(item, info);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // The server status from getStreamStatus becomes the comment; artist, album and genre are
        // emptied, and the description comes from the item.
        infoComment = getStreamStatus(info);
        infoDescription = item.description;
        updateTrackInfoViews();
        showTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText("Genre");
    }

    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        final Audio461186 this$0;
        final AudioItem val$a;

        StreamInfoCallback(Audio461186 activity, AudioItem item)
        {
            this$0 = activity;
            val$a = item;
        }

        @Override
        public final void onLoaded(TrackInfo2 trackInfo)
        {
            this$0.showTrackInfo(val$a, trackInfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 store s; for example, i = 0 keeps the earlier lastErrorMessage,
            // or null if none was ever stored.
            if(-3 == i || -1 == i)
                this$0.lastErrorMessage = s;
        }
    }

    static final class TagsListener implements TrackInfoListener {
        final Audio461186 this$0;
        final AudioItem val$a;

        TagsListener(Audio461186 activity, AudioItem item)
        {
            this$0 = activity;
            val$a = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            this$0.infoTitle = val$a.title;
            // A null trackinfo still opens the dialog, with artist, album and genre as "" and the
            // item's title and description shown.
            if(null != trackinfo)
            {
                this$0.infoArtist = trackinfo.artist;
                this$0.infoAlbum = trackinfo.album;
                this$0.infoGenre = trackinfo.genre;
            } else
            {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoGenre = "";
            }
            // Tags supply no comment, so that section is blanked.
            this$0.infoComment = "";
            this$0.infoDescription = val$a.description;
            this$0.updateTrackInfoViews();
            this$0.showTrackInfo = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audio461186 this$0;
        final AudioItem val$a;

        ItemInfoFallback(Audio461186 activity, AudioItem item)
        {
            this$0 = activity;
            val$a = item;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            // In this path prepareTrackInfoDialog is called before the fields are filled; only the
            // item's title and description appear.
            this$0.prepareTrackInfoDialog();
            this$0.infoTitle = val$a.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
            this$0.infoComment = "";
            this$0.infoDescription = val$a.description;
            this$0.updateTrackInfoViews();
            this$0.showTrackInfo = true;
            this$0.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio461186 this$0;

        TrackInfoFailure(Audio461186 activity)
        {
            this$0 = activity;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // The duration 1 equals Toast.LENGTH_LONG; no info field or flag changes.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
