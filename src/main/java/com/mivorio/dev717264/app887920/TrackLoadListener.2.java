package com.mivorio.dev717264.app887920;

/**
 * Callback for track loading results.
 */
final class TrackLoadListener implements TrackInfoLoader.LoadCallback {
    private final Audio461177 audio;
    private final AudioItem item;

    TrackLoadListener(Audio461177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 track) {
        Audio461177.applyLoadResult(audio, item, track);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the message; any other error code leaves errorMessage as it
        // was.
        if (code == -3 || code == -1) {
            audio.errorMessage = error;
        }
    }
}
