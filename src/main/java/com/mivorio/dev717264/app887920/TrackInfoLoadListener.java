/*
 * Handles a track-info result for one item by removing dialog 3, refilling audio's track-info
 * fields and showing dialog 2. The title and description come from the item. Artist, album and
 * year come from the info, or are empty strings when it is null.
 */
package com.mivorio.dev717264.app887920;

final class TrackInfoLoadListener implements TrackInfoListener {
  final Audio461179 audio;
  final AudioItem item;

  TrackInfoLoadListener(Audio461179 ctx, AudioItem i) {
    audio = ctx;
    item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.resetTrackInfo();	  
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;	      
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    // Set after the views are updated and before the dialog is prepared and shown.
    audio.trackInfoLoaded = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
