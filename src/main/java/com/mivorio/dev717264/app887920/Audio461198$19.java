/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461198$19 implements Runnable
{
	final Audio461198 audio;

	Audio461198$19(final Audio461198 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
