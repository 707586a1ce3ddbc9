/*
 * Fills Audio461191's track-info fields from a received TrackInfo for one item, then opens the
 * info dialog. The title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null, so a missing result leaves blank
 * fields instead of values from an earlier item.
 */
package com.mivorio.dev717264.app887920;

final class Audio461191_TrackInfoListener implements TrackInfoListener
{
    final Audio461191 this$0;
    final AudioItem item;

    Audio461191_TrackInfoListener(Audio461191 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        this$0.removeDialog(3);
        Audio461191.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        if (ti != null)
        {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio461191.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio461191.access$5500(this$0);
        this$0.showDialog(2);
    }
}
