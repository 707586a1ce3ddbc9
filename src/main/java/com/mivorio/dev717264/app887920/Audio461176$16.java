package com.mivorio.dev717264.app887920;

final class Audio461176$16 implements MetadataFetchTask.LoadCallback {
	final Audio461176 audio;
	final AudioItem item;

	Audio461176$16(Audio461176 myAudio, final AudioItem item) {
		this.audio = myAudio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String detail, final int code) {
		// Only codes -3 and -1 record the detail. Any other code leaves trackInfoError unchanged.
		if(code == -3) {
			this.audio.trackInfoError = detail;
		} else if(code == -1) {
			this.audio.trackInfoError = detail;
		}
	}
}
