/*
 * Receives the result of a metadata fetch for one audio item. On success it hands the item and
 * result to the activity's showTrackInfo; on error it keeps the error text only for status codes
 * -3 and -1.
 */
package com.mivorio.dev717264.app887920;

final class Audio461204$16 implements MetadataFetchTask.LoadCallback {
    final Audio461204 activity;
    final AudioItem item;

    Audio461204$16(Audio461204 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = error;
        }
    }
}
