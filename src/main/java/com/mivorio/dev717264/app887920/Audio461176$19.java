package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461176$19 implements Runnable {
	final Audio461176 audio;

	Audio461176$19(Audio461176 myAudio) {
		this.audio = myAudio;
	}
    @Override
	public final void run() {
		// Dismisses dialog 3 and reports failure only with a long toast. No info dialog is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
