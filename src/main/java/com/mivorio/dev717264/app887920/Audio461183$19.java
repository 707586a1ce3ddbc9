package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461183$19
  implements Runnable
{
  final Audio461183 audio;

  Audio461183$19(Audio461183 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
