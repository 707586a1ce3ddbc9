/*
 * Shows an item's own title and description with the other track-info fields blank, as the
 * loaded-info callback does for a null result.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoResetRunnable implements Runnable
{
    final Audio461194 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Audio461194 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Here controls are updated before showingTrackInfo is set, so they see its earlier value.
		this.owner.updateControls();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
