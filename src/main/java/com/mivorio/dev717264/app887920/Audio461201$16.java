/*
 * Callback for fetching one audio item's metadata: a successful load shows the track info for that
 * item, and an error message is stored on the activity only for codes -3 and -1.
 */
package com.mivorio.dev717264.app887920;

final class Audio461201$16 implements MetadataFetchTask.LoadCallback {
    final Audio461201 activity;
    final AudioItem item;

    Audio461201$16(Audio461201 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
            this.activity.errorMessage = paramString;
    }

    @Override
    public final void onLoaded(TrackInfo2 paramTrackInfo2) {
        this.activity.showTrackInfo(this.item, paramTrackInfo2);
    }
}
