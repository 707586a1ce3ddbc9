/*
 * Runnable that removes dialog 3 and then shows dialog 2 for one item with only its title and
 * description, clearing artist, album, year and comment. Unlike TrackInfoLoadListener, it prepares
 * the dialog before filling in the fields.
 */
package com.mivorio.dev717264.app887920;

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
    audio.resetTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.trackInfoLoaded = true;
    audio.showDialog(2);
  }
}
