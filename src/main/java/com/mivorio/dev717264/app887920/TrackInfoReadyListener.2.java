/*
 * Fills the track info fields of an Audio461202 when a TrackInfo arrives, taking title and
 * description from the AudioItem and artist, album and year from the TrackInfo, then shows the
 * dialog.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio461202 thiz;
	final AudioItem audioItem;

	TrackInfoReadyListener(Audio461202 thiz, AudioItem audioItem) {
		this.thiz = thiz;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio461202 t = thiz;

		// Close the loading dialog
		t.removeDialog(3);
		t.clearTrackInfo();
		t.trackInfoTitle = audioItem.title;

		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null)
		{
			t.trackInfoArtist = trackInfo.artist;
			t.trackInfoAlbum = trackInfo.album;
			t.trackInfoYear = trackInfo.year;
		}
		else
		{
                    t.trackInfoArtist = "";
                    t.trackInfoAlbum = "";
                    t.trackInfoYear = "";
		}

        t.trackInfoShoutcast = "";
        t.trackInfoDescription = audioItem.description;

		t.refreshTrackInfoViews();
		t.showingTrackInfo = true;

		t.prepareTrackInfo();
		// Show the track info dialog
		t.showDialog(2);
	}
}
