/*
 * Dismisses dialog 3 and shows a long toast, since duration 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461200$19 implements Runnable {
    final Audio461200 outer;

    Audio461200$19(Audio461200 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
