/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461212$19 implements Runnable {
    final Audio461212 audio;
    Audio461212$19(Audio461212 activity) { audio = activity; }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
