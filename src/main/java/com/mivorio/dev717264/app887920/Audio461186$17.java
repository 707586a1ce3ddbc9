package com.mivorio.dev717264.app887920;

final class Audio461186$17 implements TrackInfoListener
{
	final Audio461186 this$0;
	final AudioItem val$a;

	Audio461186$17(Audio461186 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	/**
	 * Replaces the progress dialog 3 with the info dialog 2. A null result shows empty artist,
	 * album and genre rather than null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.infoTitle = val$a.title;
		if(null != trackinfo)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared; it never holds text from a previous track.
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
