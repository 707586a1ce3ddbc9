/*
 * When track info arrives, removes dialog 3, fills the track-info fields for one item and shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result, or are blank when it is null.
 */
package com.mivorio.dev717264.app887920;

final class Audio461210$17 implements TrackInfoListener {
	final Audio461210 audio;
	final AudioItem item;

	Audio461210$17(Audio461210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
