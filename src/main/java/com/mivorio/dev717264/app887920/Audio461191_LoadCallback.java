/*
 * Passes a metadata-fetch result for one audio item back to the owning Audio461191, and stores the
 * raw response text in its lastBadHtml field when the response code is -3 or -1.
 */
package com.mivorio.dev717264.app887920;

final class Audio461191_LoadCallback implements MetadataFetchTask.LoadCallback
{
    final Audio461191 this$0;
    final AudioItem item;

    Audio461191_LoadCallback(Audio461191 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 ti2)
    {
        Audio461191.access$3300(this$0, item, ti2);
    }

    @Override
    public final void onResponse(String response, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
            this$0.lastBadHtml = response;
    }
}
