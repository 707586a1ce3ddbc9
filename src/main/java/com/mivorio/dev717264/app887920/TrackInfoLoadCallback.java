/*
 * Hands a fetched TrackInfo2 for the item to audio for caching and a menu refresh; on error it
 * keeps the failing HTML only for status codes -3 and -1.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {

  final AudioItem item;

  TrackInfoLoadCallback(final Audio461190 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo2) {
    audio.setCachedTrackInfoAndInvalidateMenu(item, trackInfo2);
  }

  final Audio461190 audio;

  @Override
  public final void onError(String lastBadHtml, int statusCode) {
    // Any other status code leaves the lastBadHtml value stored earlier unchanged.
    if (statusCode == -3 || statusCode == -1) {
      audio.lastBadHtml = lastBadHtml;
    }
  }
}
