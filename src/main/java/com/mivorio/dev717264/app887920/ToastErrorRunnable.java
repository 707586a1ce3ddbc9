/*
 * A Runnable that dismisses the owner's dialog 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audio461175 owner;

	ToastErrorRunnable(Audio461175 owner2) {
		this.owner = owner2;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
