/*
 * Receives fetched track info for an item, removes dialog 3, fills outer's track-info fields from
 * the result and the item, and shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio461192 outer;
    final AudioItem item;

    TrackInfoReadyListener(Audio461192 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        // Prepare to show dialog.
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the dialog is prepared only after the fields and views are
        // updated.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
