package com.mivorio.dev717264.app887920;

final class Audio461185$17
        implements TrackInfoListener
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
        outer.resetTrackInfo();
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
        outer.infoFileName = item.uri;
        outer.updateTrackInfoViews();
        // The flag is set before showDialog so the dialog sees the track-info state.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
