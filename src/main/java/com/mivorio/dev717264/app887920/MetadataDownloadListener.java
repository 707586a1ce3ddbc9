/*
 * Forwards fetched track metadata for the given item to outer.showTrackInfo, and on failure can
 * keep the returned html in outer.lastBadHtml.
 */
package com.mivorio.dev717264.app887920;

final class MetadataDownloadListener implements MetadataFetchTask.LoadCallback {
    final Audio461192 outer;
    final AudioItem item;

    MetadataDownloadListener(Audio461192 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int succeeded) {
        // Only codes -3 and -1 store the html; any other code is ignored.
        if (succeeded == -3 || succeeded == -1) {
            outer.lastBadHtml = html;
        }
    }
}
