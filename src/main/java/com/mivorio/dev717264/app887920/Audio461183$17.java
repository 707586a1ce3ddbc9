package com.mivorio.dev717264.app887920;

final class Audio461183$17
  implements TrackInfoListener
{
  final Audio461183 audio;
  final AudioItem item;

  Audio461183$17(Audio461183 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null result shows blank artist, album and year instead of leaving the previous values.
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    // This is called after all the fields are filled and before dialog 2 is shown.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
