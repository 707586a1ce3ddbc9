/*
 * When run, closes dialog 3 on audio, which is passed to Toast as its Context, and shows a long
 * toast saying the track info could not be retrieved.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  TrackInfoErrorRunnable(final Audio461190 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio461190 audio;
}
