/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461178$19 implements Runnable {
	final Audio461178 audio461178;
	Audio461178$19(Audio461178 audio)
	{
	audio461178 = audio;
	}

	@Override
	public final void run()
	{
	audio461178.removeDialog(3);
	Toast.makeText(audio461178, R.string.unable_to_get_track_info, 1).show();
	}
}
