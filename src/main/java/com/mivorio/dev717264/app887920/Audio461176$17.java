package com.mivorio.dev717264.app887920;

final class Audio461176$17 implements TrackInfoListener {
  final Audio461176 audio;
  final AudioItem item;

          Audio461176$17(Audio461176 myAudio, final AudioItem item) {
    this.audio = myAudio;
    this.item = item;
  }
  @Override
public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.infoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and summary blanked instead of
    // keeping values from an earlier track.
    if(trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoSummary = trackInfo.year;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoSummary = "";
    }
    audio.infoDetails = "";
    audio.infoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.trackInfoShown = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
