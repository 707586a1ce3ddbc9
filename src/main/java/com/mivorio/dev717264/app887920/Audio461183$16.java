package com.mivorio.dev717264.app887920;

/**
 * This is a callback tied to one item; a result shows track info for that item.
 */
final class Audio461183$16 implements MetadataFetchTask.LoadCallback {
    final Audio461183 audio;
    final AudioItem item;
    
    Audio461183$16(Audio461183 Audio461183 ,AudioItem AudioItem) {
        audio = Audio461183;
        item = AudioItem;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text; other codes are ignored.
        if (code==-3 || code == -1) {
            audio.lastBadHtml = error;
        }
    }
}
