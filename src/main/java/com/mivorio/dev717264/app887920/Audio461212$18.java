/*
 * Closes dialog 3 and shows dialog 2 for the item with only its title and description, clearing
 * artist, album, year and comment. Unlike the TrackInfo listener, it prepares the dialog before
 * filling the fields.
 */
package com.mivorio.dev717264.app887920;

final class Audio461212$18 implements Runnable {
    final Audio461212 audio; final AudioItem item;
    Audio461212$18(Audio461212 activity, AudioItem item) { audio = activity; this.item = item; }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
