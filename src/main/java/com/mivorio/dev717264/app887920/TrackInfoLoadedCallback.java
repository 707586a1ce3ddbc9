/*
 * Fills the owner's track-info fields for one item once its info arrives, then shows the info and
 * opens dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio461194 owner;
    final AudioItem item;

	TrackInfoLoadedCallback(Audio461194 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the item's title and description, with artist, album and year
		// set to empty strings.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showTrackInfo();
		// The flag is set after showTrackInfo and before updateControls, so the controls see the
		// info as shown.
		this.owner.showingTrackInfo = true;
		this.owner.updateControls();
		this.owner.showDialog(2);
	}
}
