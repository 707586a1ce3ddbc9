/*
 * Binds a playlist screen to Audio461183_PlaylistManager and supplies the four track-info helpers
 * that the parent TrackInfoPlaylistActivity asks for through the create methods. The info fields,
 * showingTrackInfo, lastBadHtml, showTrackInfo and updateTrackInfoViews that the helpers write and
 * call belong to that parent. Each helper holds the activity and, except the failure one, the
 * AudioItem it was made for. The successful ones remove dialog 3, fill the fields, set
 * showingTrackInfo and show dialog 2.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Playlist screen 461183. Its track-info helpers are the nested classes StreamInfoCallback (stream
 * status), TagsListener (tags), ItemInfoFallback (title and description only) and TrackInfoFailure
 * (no track info).
 */
public class Audio461183 extends TrackInfoPlaylistActivity {
    public Audio461183() {
        super(Audio461183_PlaylistManager.class, R.string.Audio461183_activity_title, R.array.Audio461183_track_files,
                R.array.Audio461183_track_titles, R.array.Audio461183_track_descriptions,
                R.array.Audio461183_track_types, R.layout.audio_list_row_audio461187);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio461183_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isPlaylistLoading() {
        return Audio461183_PlaylistManager.isLoading(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Playlist state sits in the manager class and is reached by static calls, not kept in
        // this activity.
        return Audio461183_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio461183_PlaylistManager.setCurrentPlaylist(playlist);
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

    static final class StreamInfoCallback implements MetadataFetchTask.LoadCallback {
        final Audio461183 audio;
        final AudioItem item;

        StreamInfoCallback(Audio461183 Audio461183 ,AudioItem AudioItem) {
            audio = Audio461183;
            item = AudioItem;
        }

        @Override
        public final void onLoaded(TrackInfo2 result) {
            // Hands the stream result to the parent's showTrackInfo together with the item this
            // callback was created for.
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String error, int code) {
            // Codes -3 and -1 both store the message in lastBadHtml; any other code, for example
            // 0, leaves the earlier value in place.
            if (code==-3 || code == -1) {
                audio.lastBadHtml = error;
            }
        }
    }

    static final class TagsListener implements TrackInfoListener {
        final Audio461183 audio;
        final AudioItem item;

        TagsListener(Audio461183 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            // With no tags, artist, album and year become "" rather than being read from a missing
            // object.
            if (trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The stream field is blanked because tags carry no stream status.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audio461183 audio;
        final AudioItem item;

        ItemInfoFallback(Audio461183 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // In this path the dialog is prepared before the fields are filled.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio461183 audio;

        TrackInfoFailure(Audio461183 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // 1 is the value of Toast.LENGTH_LONG; nothing but dialog 3 and the toast changes, so
            // showingTrackInfo keeps its value.
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
