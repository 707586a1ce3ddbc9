/*
 * Resets the stored track fields, puts the item's title and URI in place with empty track text,
 * binds the view, marks the track loaded, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887920;

/**
 * Shows the track dialog without track info.
 */
final class ShowTrackRunnable implements Runnable {
    private final Audio461177 audio;
    private final AudioItem item;

    ShowTrackRunnable(Audio461177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        // Called before the fields are filled, unlike TrackInfoReceiver, which calls it after
        // binding.
        audio.prepareTrackInfoDialog();

        audio.itemTitle = item.title;
        // values reset
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackExtra = "";
        audio.itemUrl = item.uri;

        Audio461177.bindTrackView(audio);
        audio.trackLoaded = true;
        audio.showDialog(2);
    }
}
