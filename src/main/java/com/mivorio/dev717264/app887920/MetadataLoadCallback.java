/*
 * Receives metadata-fetch results for one item. Success passes the item and its info to
 * audio.showTrackInfo. Errors with code -3 or -1 store the failing URL in audio.metadataErrorUrl.
 */
package com.mivorio.dev717264.app887920;

final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
  final Audio461179 audio;
  final AudioItem item;

  MetadataLoadCallback(Audio461179 ctx, AudioItem i) {
    audio = ctx;
    item = i;
  }

  @Override
  public final void onLoaded(TrackInfo2 info) {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int responseCode) {
    if (responseCode == -3 || responseCode == -1) {
      audio.metadataErrorUrl = url;
    }
  }
}
