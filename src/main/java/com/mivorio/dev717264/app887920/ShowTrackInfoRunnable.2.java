/*
 * Fills the activity's track-info fields from the item's title and description only, with artist,
 * album, year and shoutcast left blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio461196 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio461196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoFields();
		// The flag is set after the fields are filled and refreshed, before the dialog is shown.
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}

}
