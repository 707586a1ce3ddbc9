package com.mivorio.dev717264.app887920;

/**
 * Forwards the loaded audio info for one item to its Audio461184.
 */
final class Audio461184$16 implements MetadataFetchTask.LoadCallback {
	private final Audio461184 this$0;
	private final AudioItem val$item;
	Audio461184$16(Audio461184 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 audioInfo) {
		this$0.onAudioInfoLoaded(val$item, audioInfo);
	}
	
	@Override
	public final void onError(String logMsg, int whatId) {
		// Only codes -3 and -1 store the message as trackInfoError; other codes are ignored.
		switch (whatId) {
		case -3:
		case -1:
			this$0.trackInfoError = logMsg;
			break;
		}
	}

}
