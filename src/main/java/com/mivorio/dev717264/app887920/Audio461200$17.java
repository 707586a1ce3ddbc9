/*
 * Listener that fills the outer activity's track-info fields for one item and then shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev717264.app887920;

final class Audio461200$17 implements TrackInfoListener {
    final Audio461200 outer;
    final AudioItem item;

    Audio461200$17(Audio461200 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks the artist, album and year, so no values from an earlier track
        // are left in the fields.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are all set before the views refresh, so the dialog shows the new values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
