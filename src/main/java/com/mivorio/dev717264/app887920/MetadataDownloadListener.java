package com.mivorio.dev717264.app887920;

/**
 * Passes metadata fetched for one item back to the activity.
 */
final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener2 {
    final Audio461192 outer;
    final AudioItem item;

    MetadataDownloadListener(Audio461192 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
        outer.saveTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onDownloadStatus(String html, int succeeded) {
        // Only codes -3 and -1 keep the HTML as lastBadHtml; other codes leave it unchanged.
        if (succeeded == -3 || succeeded == -1) {
            outer.lastBadHtml = html;
        }
    }
}
