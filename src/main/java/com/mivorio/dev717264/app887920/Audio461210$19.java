/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461210$19 implements Runnable {
	final Audio461210 audio;

	Audio461210$19(Audio461210 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
