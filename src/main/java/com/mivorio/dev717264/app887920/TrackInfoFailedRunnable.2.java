/*
 * Removes dialog 3 from an Audio461202 and shows a long toast with the unable_to_get_track_info
 * string, changing no track fields.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio461202 thiz;

	TrackInfoFailedRunnable(Audio461202 thiz) {
		this.thiz = thiz;
	}

	@Override
	public final void run() {
		Audio461202 t = thiz;

		// Close the loading dialog
		t.removeDialog(3);
		Toast.makeText(t, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
