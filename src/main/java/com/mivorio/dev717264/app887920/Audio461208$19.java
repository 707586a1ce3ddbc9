/*
 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461208$19 implements Runnable {
	final Audio461208 activity;

	Audio461208$19(final Audio461208 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
