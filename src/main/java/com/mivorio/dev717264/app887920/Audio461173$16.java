package com.mivorio.dev717264.app887920;

final class Audio461173$16 implements MetadataFetchTask.LoadCallback {
    final Audio461173 outer;
    final AudioItem item;

    Audio461173$16(final Audio461173 audio461173, final AudioItem item) {
        outer = audio461173;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only codes -3 and -1 keep their message in lastBadHtml; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = errorMessage;
        }
    }
}
