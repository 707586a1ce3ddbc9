package com.mivorio.dev717264.app887920;

/**
 * Forwards fetch callbacks for one item to its owner.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.LoadCallback {
    private final Audio461187 owner;
    private final AudioItem item;

    TrackInfoLoadListener(Audio461187 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int loadResult) {
        // Only results -3 and -1 keep the returned html on the owner. Other codes are dropped.
        if (loadResult == -3
                || loadResult == -1) {
            owner.lastBadHtml = html;
        }
    }
}
