package com.mivorio.dev717264.app887920;

final class Audio461173$18 implements Runnable {
    final Audio461173 outer;
    final AudioItem item;

    Audio461173$18(final Audio461173 audio461173, final AudioItem item) {
        outer = audio461173;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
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
