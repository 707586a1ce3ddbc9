package com.mivorio.dev717264.app887920;

/**
 * Receives the tags that AssetTrackInfoTask or StreamInfoTask read, on the main thread. The
 * info is null when the tags could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
