package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461173$19 implements Runnable {
    final Audio461173 outer;

    Audio461173$19(final Audio461173 audio461173) {
        outer = audio461173;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
