/*
 * Runnable that closes dialog 3 and tells the user that track info could not be obtained.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461174$19 implements Runnable {
    final Audio461174 owner;

    Audio461174$19(Audio461174 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
