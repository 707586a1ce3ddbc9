package com.mivorio.dev717264.app887920;

final class Audio461206$18
  implements Runnable
{
  final Audio461206 this$0;
  final AudioItem item;
  
  Audio461206$18(Audio461206 paramAudio461206, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio461206;
    this.item = paramAudioItem;
  }
  
  /**
   * Fills the same fields as the listener path with no track info. Here, though, prepareTrackInfoDialog runs
   * before the fields are filled and before trackInfoLoaded is set.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackTitle = this.item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.item.uri;
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
