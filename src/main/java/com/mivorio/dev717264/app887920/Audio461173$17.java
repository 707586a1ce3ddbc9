package com.mivorio.dev717264.app887920;

final class Audio461173$17 implements TrackInfoListener {
    final Audio461173 outer;
    final AudioItem item;

    Audio461173$17(final Audio461173 audio461173, final AudioItem item) {
        this.outer = audio461173;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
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
        outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // showingTrackInfo is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
