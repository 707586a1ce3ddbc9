/*
 * Runnable that removes dialog 3 on audio and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio461179 audio;

  TrackInfoErrorTask(Audio461179 ctx) {
    audio = ctx;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 
       Toast.LENGTH_LONG).show();
  }
}
