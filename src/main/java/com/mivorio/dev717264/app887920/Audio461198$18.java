/*
 * Runnable that, after removing dialog 3, shows dialog 2 for one AudioItem using only its title
 * and description, with artist, album, year and shoutcast fields set to empty strings.
 */
package com.mivorio.dev717264.app887920;

final class Audio461198$18 implements Runnable
{
	final Audio461198 audio;
	final AudioItem item;


	Audio461198$18(final Audio461198 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio461198.access$5300(audio);
	    Audio461198.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461198.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
