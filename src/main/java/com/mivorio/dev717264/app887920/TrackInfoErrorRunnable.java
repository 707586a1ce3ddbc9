/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio461187 owner;

    TrackInfoErrorRunnable(Audio461187 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast
                = Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
