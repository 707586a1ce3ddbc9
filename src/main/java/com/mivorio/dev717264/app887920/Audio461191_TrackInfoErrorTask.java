/*
 * Removes a dialog from Audio461191 and shows a toast saying track info could not be obtained; the
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461191_TrackInfoErrorTask implements Runnable
{
    final Audio461191 this$0;

    Audio461191_TrackInfoErrorTask(Audio461191 this$0)
    {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
