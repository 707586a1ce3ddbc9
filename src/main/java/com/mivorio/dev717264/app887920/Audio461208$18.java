/*
 * Opens dialog 2 for one item with only its title and description, after closing dialog 3 and the
 * loading indicator.
 */
package com.mivorio.dev717264.app887920;

final class Audio461208$18 implements Runnable {
	final Audio461208 activity;
	final AudioItem item;

	Audio461208$18(final Audio461208 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.dismissTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Same fields as the listener's null-result case, but the loading indicator is dismissed
		// before they are set.
		activity.applyTrackInfoToViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
