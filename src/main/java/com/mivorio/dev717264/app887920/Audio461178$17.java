/*
 * Listener that replaces dialog 3 with dialog 2 showing a track's info. It takes the title and
 * description from the item, and the artist, album and year from trackInfo, using empty strings
 * when trackInfo is null.
 */
package com.mivorio.dev717264.app887920;

final class Audio461178$17 implements TrackInfoListener {
	final Audio461178 audio461178;
	final AudioItem i;
	Audio461178$17(Audio461178 audio, AudioItem item)
	{
	audio461178 = audio;
	i = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	audio461178.removeDialog(3);
	Audio461178.resetTrackInfo(audio461178);
	audio461178.trackInfoTitle = i.title;
	if (trackInfo != null)
	{
		audio461178.trackInfoArtist = trackInfo.artist;
		audio461178.trackInfoAlbum = trackInfo.album;
		audio461178.trackInfoYear = trackInfo.year;
	}
	else
	{
		audio461178.trackInfoArtist = "";
		audio461178.trackInfoAlbum = "";
		audio461178.trackInfoYear = "";
	}
	audio461178.trackInfoShoutcast = "";
	audio461178.trackInfoDescription = i.description;
	Audio461178.updateTrackInfoViews(audio461178);
	// The views are updated and the showing flag is set before the dialog is prepared and shown.
	audio461178.trackInfoShowing = true;
	Audio461178.prepareTrackInfoDialog(audio461178);
	audio461178.showDialog(2);
	}
}
