/*
 * Fills the owning screen's track-info fields for one item from a loaded TrackInfo, then shows
 * dialog 2 in place of dialog 3.
 */
package com.mivorio.dev717264.app887920;

final class Audio461205$17 implements TrackInfoListener {
    final Audio461205 this$0;
    final AudioItem item;

    Audio461205$17(Audio461205 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty; the title and description always come
        // from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        // showingTrackInfo is set before refreshTrackInfoDisplay runs.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
