package com.mivorio.dev717264.app887920;

final class Audio461185$18
        implements Runnable
{
    final Audio461185 outer;
    final AudioItem item;

    Audio461185$18(Audio461185 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * This fallback fills the same fields as the track-info callback, but with only the title and
     * file name known. Artist, album, genre and comment are blanked.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFileName = item.uri;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
