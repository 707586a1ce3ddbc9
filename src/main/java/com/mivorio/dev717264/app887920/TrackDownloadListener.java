/*
 * Passes a download's outcome back to its owner: each result goes to handleLoadResult with the
 * stored item, and only status codes -1 and -3 keep their message as loadError.
 */
package com.mivorio.dev717264.app887920;

final class TrackDownloadListener implements TrackDownloader.DownloadListener2
{
	final Audio461194 owner;
	final AudioItem item;

    TrackDownloadListener(Audio461194 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	public final void onResult(LoadResult result)
	{
		this.owner.handleLoadResult(this.item, result);
	}

	public final void onStatus(String message, int code)
	{
		switch (code)
		{
		case -1:
		case -3:
			this.owner.loadError = message;
			break;
		default:
			break;
		}
	}
}
