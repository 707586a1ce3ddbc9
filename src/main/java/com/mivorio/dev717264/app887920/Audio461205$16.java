/*
 * Callback for one track's metadata fetch: a result is shown on the owning screen, and some error
 * codes keep the returned text.
 */
package com.mivorio.dev717264.app887920;

/**
 * Shows the fetched metadata for a track.
 */
final class Audio461205$16 implements MetadataFetchTask.LoadCallback {
    final Audio461205 this$0;
    final AudioItem item;

    Audio461205$16(Audio461205 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo) {
        this$0.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 store the text; other codes are ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
