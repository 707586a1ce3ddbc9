/*
 * Dismisses dialog 3, fills the activity's track fields from the item and the optional track info,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461206$17 implements TrackInfoListener
{
  final Audio461206 this$0;
  final AudioItem item;
  
  Audio461206$17(Audio461206 paramAudio461206, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio461206;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackTitle = this.item.title;
    // When no track info is available, artist, album and genre are set to empty strings; title and
    // path always come from the item.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.item.uri;
    this.this$0.updateTrackInfoViews();
    // Set before prepareTrackInfoDialog and before the dialog is shown.
    this.this$0.trackInfoLoaded = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
