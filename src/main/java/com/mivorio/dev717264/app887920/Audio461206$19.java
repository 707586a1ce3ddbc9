/*
 * Dismisses dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying that the track info
 * could not be obtained.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461206$19
  implements Runnable
{
  final Audio461206 this$0;
  
  Audio461206$19(Audio461206 paramAudio461206)
  {
    this.this$0 = paramAudio461206;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
