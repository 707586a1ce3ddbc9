/*
 * Shows outer's track-info dialog using only the item's own title and description, clearing
 * artist, album, year and shoutcast before refreshing the views and calling showDialog(2).
 */
package com.mivorio.dev717264.app887920;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio461192 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio461192 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Prepare to show dialog.
        outer.removeDialog(3);
        // prepareTrackInfoDialog is called here before the fields are filled, whereas
        // TrackInfoReadyListener calls it after.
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
