/*
 * Callback for a metadata fetch on one AudioItem: on success it hands the item and the TrackInfo2
 * to Audio461198.access$3300, and on errors with code -3 or -1 it stores the error string in
 * lastBadHtml.
 */
package com.mivorio.dev717264.app887920;

final class Audio461198$16 implements MetadataFetchTask2.LoadCallback
{
	final Audio461198 audio;
	final AudioItem item;

	Audio461198$16(final Audio461198 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo2)
	{
		Audio461198.access$3300(audio, item, trackInfo2);
	}

	@Override
	public final void onError(final String s, final int i)
	{
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}
}
