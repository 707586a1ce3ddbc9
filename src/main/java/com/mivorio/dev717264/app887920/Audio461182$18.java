/*
 * Runnable for one AudioItem that removes dialog 3, takes title and description from the item,
 * blanks artist, album, year and Shoutcast fields, sets showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461182$18 implements java.lang.Runnable {
	Audio461182$18(Audio461182 paramMain, com.mivorio.dev717264.app887920.AudioItem paramAudioItem) {
		this.outer = paramMain;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio461182.access$5300(outer);
		Audio461182.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461182.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio461182 outer;
	private final com.mivorio.dev717264.app887920.AudioItem item;
}
