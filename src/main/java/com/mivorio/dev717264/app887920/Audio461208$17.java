/*
 * Fills the activity's track-info fields for one item and opens dialog 2, after closing dialog 3
 * and the loading indicator.
 */
package com.mivorio.dev717264.app887920;

final class Audio461208$17 implements TrackInfoListener {
	final Audio461208 activity;
	final AudioItem item;

	Audio461208$17(final Audio461208 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;

		// A null result still opens the dialog: artist, album and year become empty strings, while
		// title and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album; 
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Views are refreshed only after every field has been assigned, including the empty
		// Shoutcast entry.
		activity.applyTrackInfoToViews();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(2);
	}
}
