/*
 * Receives fetched track information for one audio item and shows it in the owner's dialog 2. It
 * removes dialog 3, clears the pending request, and fills the owner's fields from the item plus
 * the info's artist, album and year, which are empty when info is null.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoCallbackListener implements TrackInfoListener {
    private final Audio461187 owner;
    private final AudioItem item;

    TrackInfoCallbackListener(Audio461187 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = (info != null ? info.artist : "");
        owner.trackInfoAlbum = (info != null ? info.album : "");
        owner.trackInfoYear = (info != null ? info.year : "");
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoView();
        owner.showDialog(2);
    }
}
