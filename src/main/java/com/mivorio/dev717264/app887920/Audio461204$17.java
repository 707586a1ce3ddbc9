/*
 * Fills the activity's track info fields from the item's title and description and from the
 * listener's artist, album and year, then refreshes the views and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev717264.app887920;

// Shows the track info dialog once the track info has been fetched.
final class Audio461204$17 implements TrackInfoListener {
    final Audio461204 activity;
    final AudioItem item;

    Audio461204$17(Audio461204 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // The reset comes before the fields are assigned, so it cannot wipe them.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year are set to empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag and prepareTrackInfoDialog come after the views are updated and before the
        // dialog is shown.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
