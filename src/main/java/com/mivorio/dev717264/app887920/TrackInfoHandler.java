/*
 * A TrackInfoListener that closes the owner's dialog 3 and opens track-info dialog 2. Title and
 * description come from the AudioItem, and artist, album and year come from the TrackInfo
 * received.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoHandler implements TrackInfoListener {
	final AudioItem item;
	final Audio461175 owner;
	TrackInfoHandler(Audio461175 owner2, AudioItem item2) {
		owner = owner2;
		item = item2;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank, matching TrackInfoFallback.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setTrackInfoDialogValues();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
