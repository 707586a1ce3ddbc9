package com.mivorio.dev717264.app887920;

final class Audio461193$16 implements MetadataFetchTask.LoadCallback {
	Audio461193$16(Audio461193 audio461193, AudioItem audioitem)
	{
		outer = audio461193;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 loadresult)
	{
		outer.onDownloadResult(item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message. Other codes are ignored.
		if(i == -3 || i == -1)
			outer.lastDownloadError = s;
	}

	final Audio461193 outer;
	final AudioItem item;

}
