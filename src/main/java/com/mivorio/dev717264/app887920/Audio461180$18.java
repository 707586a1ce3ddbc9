/*
 * Shows track info for one AudioItem with no looked-up metadata: it removes dialog 3, takes only
 * the title and description from the item and sets artist, album, genre and comment to empty
 * strings. It then sets showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461180$18 implements Runnable {
    final Audio461180 audio;
    final AudioItem item;

    Audio461180$18(Audio461180 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio461180.access$5300(audio);
        Audio461180.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio461180.access$5100(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
