/*
 * Fills Audio461212's track-info fields from the TrackInfo result, then closes dialog 3 and shows
 * dialog 2. Artist, album and year are empty when the result is null; the title and description
 * always come from the item, and the comment is always cleared.
 */
package com.mivorio.dev717264.app887920;

final class Audio461212$17 implements TrackInfoListener {
    final Audio461212 audio; final AudioItem item;
    Audio461212$17(Audio461212 activity, AudioItem item) { audio = activity; this.item = item; }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.infoTitle = item.title;
        if(info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
