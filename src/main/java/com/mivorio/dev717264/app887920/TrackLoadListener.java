/*
 * Passes fetched TrackInfo2 with its AudioItem to owner.setFullTrackInfo. On error it keeps the
 * returned HTML in owner.lastBadHtml only for status codes -3 and -1.
 */
package com.mivorio.dev717264.app887920;

final class TrackLoadListener implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio461175 owner;
	TrackLoadListener(Audio461175 owner2, AudioItem item2) {
		owner = owner2;
		item = item2;
	}
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		owner.setFullTrackInfo(item, trackInfo2);
	}
	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
