/*
 * Metadata fetch callback for one item: on success it shows the result for that item, and on error
 * types -3 or -1 it keeps the returned HTML in lastBadHtml, while other error types are ignored.
 */
package com.mivorio.dev717264.app887920;

final class Audio461200$16 implements MetadataFetchTask.LoadCallback {
    final Audio461200 outer;
    final AudioItem item;

    Audio461200$16(Audio461200 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int type) {
        if (type == -3 || type == -1) {
            outer.lastBadHtml = html;
        }
    }
}
