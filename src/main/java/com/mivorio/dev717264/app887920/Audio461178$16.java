/*
 * Callback that passes loaded track info to Audio461178.showTrackInfo for the stored item; on
 * error code -3 or -1 it keeps the message in lastBadHtml.
 */
package com.mivorio.dev717264.app887920;

final class Audio461178$16 implements MetadataFetchTask.LoadCallback {
	final Audio461178 audio461178;
	final AudioItem i;
	Audio461178$16(Audio461178 audio, AudioItem item)
	{
	audio461178 = audio;
	i = item;
	}

@Override
public final void onTrackInfoLoaded(TrackInfo2 trackInfo2)
	{
	Audio461178.showTrackInfo(audio461178, i, trackInfo2);
	}

@Override
public final void  onError(String msg, int code)
	{
	if (code == -3 || code == -1) {
		audio461178.lastBadHtml = msg;
	}
	}
}
