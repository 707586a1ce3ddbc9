package com.mivorio.dev717264.app887920;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Audio461204$19 implements Runnable {
    final Audio461204 activity;

    Audio461204$19(Audio461204 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Only removes dialog 3 and shows a toast; no track info fields change.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
