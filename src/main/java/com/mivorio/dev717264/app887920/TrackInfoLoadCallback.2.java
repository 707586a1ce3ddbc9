/*
 * Passes a MetadataFetchTask result to Audio461202: a loaded TrackInfo2 goes to showTrackInfo with
 * the captured AudioItem.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio461202 thiz;
	final AudioItem audioItem;

	TrackInfoLoadCallback(Audio461202 thiz, AudioItem audioItem) {
		this.thiz = thiz;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) { thiz.showTrackInfo(audioItem, trackInfo); }

    @Override
    public final void onError(String text, int code) {
		// Keep the text for these error codes
		switch (code) {
		// Any other code is ignored, so lastBadHtml keeps its previous value.
		case -3:
		case -1:
			thiz.lastBadHtml = text;
			break;
		}
	}
}
