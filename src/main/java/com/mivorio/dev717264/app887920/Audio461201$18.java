/*
 * Runnable that shows dialog 2 for one item using only the item's title and path, with artist,
 * album, genre and comment cleared. It follows the listener's steps but has no fetched info.
 */
package com.mivorio.dev717264.app887920;

final class Audio461201$18 implements Runnable {
    final Audio461201 activity;
    final AudioItem item;

    Audio461201$18(Audio461201 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are filled, unlike in the listener variant.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.uri;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
