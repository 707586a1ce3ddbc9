/*
 * Fills the activity's track-info fields from the item and the looked-up TrackInfo, using blank
 * artist, album and year when info is null, then shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoCallbackForItem implements TrackInfoCallback {

	final Audio461196 activity;
	final AudioItem item;

	TrackInfoCallbackForItem(Audio461196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoFields();
		activity.trackInfoLoaded = true;
		// Unlike ShowTrackInfoRunnable, prepareTrackInfo is called here after the fields are
		// filled and refreshed.
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}

}
