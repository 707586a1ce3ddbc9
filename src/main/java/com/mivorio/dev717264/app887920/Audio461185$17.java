package com.mivorio.dev717264.app887920;

final class Audio461185$17
        implements TrackInfoCallback
{
    final Audio461185 outer;
    final AudioItem item;

    Audio461185$17(Audio461185 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the fetched details.
        outer.removeDialog(3);
        Audio461185.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackInfo clears the fields, so no values from a previously shown track remain.
        // The comment is always cleared.
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        Audio461185.access$5100(outer);
        // The flag is set before showDialog so the dialog sees the track-info state.
        outer.showingTrackInfo = true;
        Audio461185.access$5500(outer);
        outer.showDialog(2);
    }
}
