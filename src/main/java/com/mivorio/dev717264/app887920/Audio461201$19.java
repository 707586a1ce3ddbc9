/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461201$19 implements Runnable {
    final Audio461201 activity;

    Audio461201$19(Audio461201 paramAudio) {
        this.activity = paramAudio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
