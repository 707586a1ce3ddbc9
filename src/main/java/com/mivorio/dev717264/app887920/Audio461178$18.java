/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description and
 * leaving the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev717264.app887920;

final class Audio461178$18 implements Runnable {
	final Audio461178 audio461178;
	final AudioItem i;
	Audio461178$18(Audio461178 audio, AudioItem item)
	{
	audio461178 = audio;
	i = item;
	}

	@Override
	public final void run()
	{
	audio461178.removeDialog(3);
	Audio461178.resetTrackInfo(audio461178);
	// Here the dialog is prepared before its fields are filled.
	Audio461178.prepareTrackInfoDialog(audio461178);
	audio461178.trackInfoTitle = i.title;
	audio461178.trackInfoArtist = "";
	audio461178.trackInfoAlbum = "";
	audio461178.trackInfoYear = "";
	audio461178.trackInfoShoutcast = "";
	audio461178.trackInfoDescription = i.description;
	Audio461178.updateTrackInfoViews(audio461178);
	audio461178.trackInfoShowing = true;
	audio461178.showDialog(2);
	}
}
