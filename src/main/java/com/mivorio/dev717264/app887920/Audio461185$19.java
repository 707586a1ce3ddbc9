package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461185$19
        implements Runnable
{
    final Audio461185 outer;

    Audio461185$19(Audio461185 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
