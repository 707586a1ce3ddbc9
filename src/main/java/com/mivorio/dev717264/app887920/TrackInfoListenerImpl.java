/*
 * Fills audio's track-info fields from a lookup result and shows dialog 2. It first closes dialog
 * 3 and unregisters itself. A null result leaves artist, album and year empty, while the title and
 * description always come from the item, and the shoutcast field is always blanked.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoListenerImpl implements TrackInfoListener {

  final AudioItem item;

  TrackInfoListenerImpl(final Audio461190 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.unregisteredTrackInfoListener();
    audio.trackInfoTitle = item.title;

    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.setCachedTrackInfo();
    audio.showingTrackInfo = true;
    audio.removePrepareListener();
    audio.showDialog(2);
  }

  final Audio461190 audio;
}
