/*
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Runnable for track info failure notification.
 */
final class TrackInfoFailedRunnable implements Runnable {
    private final Audio461177 audio;

    TrackInfoFailedRunnable(Audio461177 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
