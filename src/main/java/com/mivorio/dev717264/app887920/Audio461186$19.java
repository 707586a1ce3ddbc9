package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461186$19
	implements Runnable
{
	final Audio461186 this$0;

	Audio461186$19(Audio461186 activity)
	{
		this$0 = activity;
	}

	/**
	 * Closes the progress dialog, then shows a long toast, since 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
