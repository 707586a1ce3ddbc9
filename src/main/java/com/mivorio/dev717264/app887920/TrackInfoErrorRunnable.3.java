package com.mivorio.dev717264.app887920;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info can't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio461192 outer;

    TrackInfoErrorRunnable(Audio461192 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
