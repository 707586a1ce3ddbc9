/*
 * Listener that, on track data, removes dialog 3, fills the outer object's trackInfo fields from
 * the item and the result, sets showingTrackInfo to true, then shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461182$17 implements com.mivorio.dev717264.app887920.TrackInfoListener {
	Audio461182$17(Audio461182 paramMain, com.mivorio.dev717264.app887920.AudioItem paramAudioItem) {
		this.outer = paramMain;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackData(com.mivorio.dev717264.app887920.TrackInfo paramTrackInfo) {
		outer.removeDialog(3);
		Audio461182.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null result is accepted: artist, album and year are then set to empty strings rather
		// than kept from an earlier track.
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461182.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio461182.access$5500(outer);
		outer.showDialog(2);
	}

	final Audio461182 outer;
	private final com.mivorio.dev717264.app887920.AudioItem item;
}
