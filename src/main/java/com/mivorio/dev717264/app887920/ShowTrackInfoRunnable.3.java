/*
 * Fills the track info fields of an Audio461202 from the AudioItem alone, with artist, album, year
 * and shoutcast empty, then refreshes the views and shows the dialog.
 */
package com.mivorio.dev717264.app887920;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio461202 thiz;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Audio461202 thiz, AudioItem audioItem) {
		this.thiz = thiz;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		Audio461202 t = thiz;

		// Close the loading dialog
		t.removeDialog(3);
		t.clearTrackInfo();
		// prepareTrackInfo runs before the fields are set here, but after the refresh in
		// TrackInfoReadyListener.
		t.prepareTrackInfo();
		t.trackInfoTitle = audioItem.title;
		t.trackInfoArtist = "";
		t.trackInfoAlbum = "";
		t.trackInfoYear = "";
		t.trackInfoShoutcast = "";
		t.trackInfoDescription = audioItem.description;

		t.refreshTrackInfoViews();
		t.showingTrackInfo = true;

		// Show the track info dialog
		t.showDialog(2);
	}
}
