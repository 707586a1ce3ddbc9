package com.mivorio.dev717264.app887920;

/**
 * Passes metadata fetch results for one audio item back to the activity.
 */
final class Audio461186$16 implements MetadataFetchTask.LoadCallback
{
	final Audio461186 this$0;
	final AudioItem val$a;

	Audio461186$16(Audio461186 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		this$0.showTrackInfo(val$a, trackInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep their message; every other error is dropped.
		if(-3 == i || -1 == i)
			this$0.lastErrorMessage = s;
	}
}
