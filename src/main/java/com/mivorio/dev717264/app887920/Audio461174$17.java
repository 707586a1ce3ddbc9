/*
 * Listener that receives track info, then closes dialog 3, resets and fills the owner's track-info
 * fields, refreshes the views and shows dialog 2. The title and description always come from the
 * item, while artist, album and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev717264.app887920;

final class Audio461174$17 implements TrackInfoListener {
    final Audio461174 owner;
    final AudioItem item;

    Audio461174$17(Audio461174 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio461174.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, just with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio461174.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the views are refreshed and showingTrackInfo is set.
        Audio461174.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
