/*
 * Callback for one item's track-info load: success passes the item and result to the activity for
 * display, and some failures keep the server's reply.
 */
package com.mivorio.dev717264.app887920;

final class Audio461208$16 implements TrackInfo2Loader.LoadCallback {
	final Audio461208 activity;
	final AudioItem item;

	Audio461208$16(final Audio461208 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(String serverReturn, int errorCode) {
		// Only codes -3 and -1 store the raw reply in lastBadHtml; any other error code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = serverReturn;
		}
	}
}
