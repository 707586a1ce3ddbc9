/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio461180 instance as the context.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461180$19 implements Runnable {
    final Audio461180 audio;

    Audio461180$19(Audio461180 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
