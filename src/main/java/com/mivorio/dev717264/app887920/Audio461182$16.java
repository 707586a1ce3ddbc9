/*
 * Callback holding one Audio461182 and one AudioItem: received track info is passed with that item
 * to Audio461182.access$3300, while errors only record their string in outer.lastBadHtml.
 */
package com.mivorio.dev717264.app887920;

final class Audio461182$16 implements com.mivorio.dev717264.app887920.MetadataFetchTask.LoadCallback {
	Audio461182$16(Audio461182 paramMain, com.mivorio.dev717264.app887920.AudioItem paramAudioItem) {
		this.outer = paramMain;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev717264.app887920.TrackInfo2 paramTrackInfo2) {
		Audio461182.access$3300(outer, item, paramTrackInfo2);
	}

	@Override
	public final void onTrackInfoError(java.lang.String paramString, int paramInt) {
		// Only codes -3 and -1 store the string; any other code is ignored and leaves lastBadHtml
		// as it was.
		switch (paramInt){
		default:
			break;
		case -3:
		case -1:
			outer.lastBadHtml = paramString;
			break;
		}
	}

	final Audio461182 outer;
	private final com.mivorio.dev717264.app887920.AudioItem item;
}
