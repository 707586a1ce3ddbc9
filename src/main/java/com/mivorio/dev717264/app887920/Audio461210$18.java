/*
 * Shows dialog 2 without fetched details: removes dialog 3, resets and prepares the track-info
 * dialog, then takes title and description from the item and blanks artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev717264.app887920;

final class Audio461210$18 implements Runnable {
	final Audio461210 audio;
	final AudioItem item;
	
	Audio461210$18(Audio461210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
