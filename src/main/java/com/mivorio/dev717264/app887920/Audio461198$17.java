/*
 * Receives track info for one AudioItem and fills the activity's track info fields from the item's
 * title and description and from trackInfo, or blanks artist, album and year when trackInfo is
 * null. It removes dialog 3 first, then sets showingTrackInfo and shows dialog 2, so a missing
 * result still opens the dialog.
 */
package com.mivorio.dev717264.app887920;

final class Audio461198$17 implements TrackInfoListener
{
	final Audio461198 audio;
	final AudioItem item;

	Audio461198$17(final Audio461198 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio461198.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461198.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio461198.access$5500(audio);
		audio.showDialog(2);
	}
}
