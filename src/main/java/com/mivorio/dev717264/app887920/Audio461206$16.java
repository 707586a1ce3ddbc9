/*
 * Receives the metadata fetch result for one audio item and passes it to the activity. An error
 * message is stored only for codes -3 and -1; any other code is ignored.
 */
package com.mivorio.dev717264.app887920;

final class Audio461206$16 implements MetadataFetchTask.LoadCallback
{
  final Audio461206 this$0;
  final AudioItem item;
  
  Audio461206$16(Audio461206 paramAudio461206, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio461206;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.trackInfoErrorMessage = paramString;
    }
  }
}
