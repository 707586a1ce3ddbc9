/*
 * Listener that fills the activity's track-info fields for one item and opens dialog 2 after
 * removing dialog 3. The title and path come from the item; artist, album and genre come from the
 * reported info, or become empty strings when it is null.
 */
package com.mivorio.dev717264.app887920;

final class Audio461201$17 implements TrackInfoListener {
    final Audio461201 activity;
    final AudioItem item;

    Audio461201$17(Audio461201 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.activity.trackArtist = paramTrackInfo.artist;
            this.activity.trackAlbum = paramTrackInfo.album;
            this.activity.trackGenre = paramTrackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.uri;
        // The views are updated and the flag is set before the dialog is prepared and shown, so
        // the dialog sees the filled fields.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
