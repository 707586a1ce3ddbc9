/*
 * Runs on behalf of Audio461191 to show the info dialog for one item using only the item's own
 * data. It removes a dialog and makes the two access calls, then sets the title and description
 * from the item with blank artist, album, year and shoutcast fields, and finally marks the info as
 * showing before opening the dialog.
 */
package com.mivorio.dev717264.app887920;

final class Audio461191_ShowTrackInfoTask implements Runnable
{
    final Audio461191 this$0;
    final AudioItem item;

    Audio461191_ShowTrackInfoTask(Audio461191 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio461191.access$5300(this$0);
        Audio461191.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio461191.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
