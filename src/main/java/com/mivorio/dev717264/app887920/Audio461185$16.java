package com.mivorio.dev717264.app887920;

final class Audio461185$16
        implements MetadataFetchTask.LoadCallback
{
    final Audio461185 outer;
    final AudioItem item;

    Audio461185$16(Audio461185 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 result)
    {
        // Hands the result to the activity together with the item this download belongs to.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Errors with any other code are dropped here.
        if ((code == -3) || (code == -1)) {
            outer.lastDownloadError = message;
        }
    }
}
