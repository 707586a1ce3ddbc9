/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio461196 activity;

	UnableToGetInfoRunnable(Audio461196 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
