/*
 * Callback for metadata loading, tied to one Audio461180 and one AudioItem: a loaded TrackInfo2 is
 * passed with the item to Audio461180.access$3300, and only messages with code -3 or -1 are stored
 * in lastMetadataMessage.
 */
package com.mivorio.dev717264.app887920;

final class Audio461180$16 implements MetadataFetchTask.LoadCallback {
    final Audio461180 audio;
    final AudioItem item;

    Audio461180$16(Audio461180 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        Audio461180.access$3300(audio, item, trackInfo);
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1)
            audio.lastMetadataMessage = message;
    }
}
