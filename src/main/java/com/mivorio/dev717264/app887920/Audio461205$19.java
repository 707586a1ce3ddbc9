/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461205$19 implements Runnable {
    final Audio461205 this$0;

    Audio461205$19(Audio461205 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
