/*
 * Follows the same steps as the track info listener but has no fetched data, so artist, album,
 * year and shoutcast are all empty strings.
 */
package com.mivorio.dev717264.app887920;

// Shows the track info dialog with only the item's own title and description.
final class Audio461204$18 implements Runnable {
    final Audio461204 activity;
    final AudioItem item;

    Audio461204$18(Audio461204 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike in the listener, prepareTrackInfoDialog runs here before the fields are filled
        // in.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
