/*
 * Fills the owning screen's track-info fields from the item alone, with the other fields empty,
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461205$18 implements Runnable {
    final Audio461205 this$0;
    final AudioItem item;

    Audio461205$18(Audio461205 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        // The display is refreshed here, before the fields are set and before showingTrackInfo
        // becomes true.
        this$0.refreshTrackInfoDisplay();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
