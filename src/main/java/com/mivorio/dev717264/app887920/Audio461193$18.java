package com.mivorio.dev717264.app887920;

final class Audio461193$18 implements Runnable {
	Audio461193$18(Audio461193 audio461193, AudioItem audioitem)
	{
		outer = audio461193;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the same as the track-info callback without track data. Here prepareTrackInfoDialog
		// runs before the fields are set.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.refreshInfoText();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

	final Audio461193 outer;
	final AudioItem item;

}
