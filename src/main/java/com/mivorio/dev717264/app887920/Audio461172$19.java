/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info message.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461172$19 implements Runnable {
	final Audio461172 activity;

	Audio461172$19(Audio461172 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
