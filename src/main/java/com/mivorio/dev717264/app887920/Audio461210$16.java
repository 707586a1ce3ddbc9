/*
 * Metadata fetch callback: shows the loaded track info for its item, and on error code -3 or -1
 * keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev717264.app887920;

final class Audio461210$16 implements MetadataFetchTask.LoadCallback {
	final Audio461210 audio;
	final AudioItem item;

	Audio461210$16(Audio461210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
