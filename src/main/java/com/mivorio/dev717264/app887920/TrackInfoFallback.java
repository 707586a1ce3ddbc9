/*
 * A Runnable that swaps the owner's dialog 3 for dialog 2. Title and description come from the
 * AudioItem, and the artist, album, year and shoutcast fields are blanked.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio461175 owner;
	TrackInfoFallback(Audio461175 owner2, AudioItem item2) {
		owner = owner2;
		item = item2;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Pushes the fields set above into the dialog, which was prepared before they were filled.
		owner.setTrackInfoDialogValues();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
