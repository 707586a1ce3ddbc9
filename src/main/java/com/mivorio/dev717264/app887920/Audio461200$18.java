/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev717264.app887920;

final class Audio461200$18 implements Runnable {
    final Audio461200 outer;
    final AudioItem item;

    Audio461200$18(Audio461200 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // Audio461200$17.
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
