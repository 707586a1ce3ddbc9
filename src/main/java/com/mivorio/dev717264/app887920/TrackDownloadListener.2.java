/*
 * Hands a finished download for one AudioItem to the activity's showTrackInfo; on error code -3 or
 * -1 it stores the failing URL in lastBadHtml.
 */
package com.mivorio.dev717264.app887920;

final class TrackDownloadListener implements DownloadTask.DownloadListener2 {

	final Audio461196 activity;
	final AudioItem item;

	TrackDownloadListener(Audio461196 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		if (error == -3 || error == -1) activity.lastBadHtml = url;
	}

}
