/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class UnableToLoadInfoRunnable implements Runnable
{
    final Audio461194 owner;

    UnableToLoadInfoRunnable(Audio461194 owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
