/*
 * Shows dialog 2 with only the item's title and description, without any fetched data. It closes
 * dialog 3, drops the track-info and prepare listeners, blanks artist, album, year and shoutcast,
 * caches the fields and marks track info as showing.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoRunnable implements Runnable {

  final AudioItem item;

  TrackInfoRunnable(final Audio461190 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.unregisteredTrackInfoListener();
    audio.removePrepareListener();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.setCachedTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio461190 audio;
}
