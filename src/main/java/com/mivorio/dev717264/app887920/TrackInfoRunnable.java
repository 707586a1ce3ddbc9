/*
 * Runnable that removes the owner's dialog 3, clears the pending track-info request and shows
 * dialog 2 with only the item's title and description, leaving artist, album, year and the
 * shoutcast field empty.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoRunnable implements Runnable {
    private final Audio461187 owner;
    private final AudioItem item;

    TrackInfoRunnable(Audio461187 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.prepareTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
