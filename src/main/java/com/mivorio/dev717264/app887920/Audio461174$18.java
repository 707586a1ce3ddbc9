/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and shoutcast before refreshing the views and showing dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461174$18 implements Runnable {

    final Audio461174 owner;
    final AudioItem item;

    Audio461174$18(Audio461174 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio461174.resetTrackInfo(owner);
        // Unlike the listener in Audio461174$17, this prepares the dialog before the fields are
        // filled in.
        Audio461174.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio461174.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
