/*
 * Handles a track-info result for one AudioItem. It removes dialog 3, fills the Audio461180 info
 * fields from the item's title and description, and takes artist, album and genre from the
 * TrackInfo when one is given. It then sets showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461180$17 implements TrackInfoListener {
    final Audio461180 audio;
    final AudioItem item;

    Audio461180$17(Audio461180 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio461180.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio461180.access$5100(audio);
        audio.showTrackInfo = true;
        Audio461180.access$5500(audio);
        audio.showDialog(2);
    }
}
