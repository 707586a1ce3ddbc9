package com.mivorio.dev717264.app887920;

final class Audio461193$17 implements TrackInfoListener {
	Audio461193$17(Audio461193 audio461193, AudioItem audioitem)
	{
		outer = audio461193;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 closes and the info fields are filled before dialog 2 shows. A null trackinfo
		// gives empty artist, album and year, and the comment is always empty.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		if(trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.refreshInfoText();
		outer.trackInfoShown = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Audio461193 outer;
	final AudioItem item;

}
