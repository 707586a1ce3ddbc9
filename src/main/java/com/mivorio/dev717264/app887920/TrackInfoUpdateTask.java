package com.mivorio.dev717264.app887920;

/**
 * Shows dialog 2 using only the item's title and description, with every metadata field empty.
 */
final class TrackInfoUpdateTask implements Runnable {
  final Audio461179 audio;
  final AudioItem item;

  TrackInfoUpdateTask(Audio461179 ctx, AudioItem i) {
    audio = ctx;
    item = i;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio461179.access$5300(audio);
    // Called here before the fields are filled. TrackInfoLoadListener calls it after setting
    // trackInfoLoaded.
    Audio461179.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio461179.access$5100(audio);
    audio.trackInfoLoaded = true;
    audio.showDialog(2);
  }
}
