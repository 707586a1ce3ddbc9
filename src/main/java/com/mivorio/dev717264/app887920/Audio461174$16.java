/*
 * Callback that links a track-info fetch back to the owning Audio461174 and the item it was
 * started for. On success it passes the item and result to showTrackInfo; on error it stores the
 * HTML only for codes -3 and -1.
 */
package com.mivorio.dev717264.app887920;

final class Audio461174$16 implements TrackInfoFetcher.LoadCallback {
    final Audio461174 owner;
    final AudioItem item;

    Audio461174$16(Audio461174 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;

    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String lastBadHtml, int e) {
        // Any other error code leaves the owner's lastBadHtml unchanged.
        if ((e == -3) || (e == -1)) {
            owner.lastBadHtml = lastBadHtml;
        }

    }
}
