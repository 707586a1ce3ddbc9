/*
 * Takes a track info result and fills the shared track fields from it. A null result gives empty
 * title, artist and album. It then binds the view and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887920;

/**
 * Receiver for track info results; shows the track dialog.
 */
final class TrackInfoReceiver implements TrackInfoListener {
    private final Audio461177 audio;
    private final AudioItem item;

    TrackInfoReceiver(Audio461177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.itemTitle = item.title;

        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }

        // Extra text is always cleared here, whether or not info arrived.
        audio.trackExtra = "";
        audio.itemUrl = item.uri;
        Audio461177.bindTrackView(audio);
        audio.trackLoaded = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
