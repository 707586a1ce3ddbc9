package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461193$19 implements Runnable {
	Audio461193$19(Audio461193 audio461193)
	{
		outer = audio461193;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG. Dialog 3 closes first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio461193 outer;
}
