package com.mivorio.dev717264.app887920;

/**
 * This shows dialog 2 with only the item's title and description; all other fields are blank.
 */
final class Audio461183$18
  implements Runnable
{
  final Audio461183 audio;
  final AudioItem item;

  Audio461183$18(Audio461183 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
