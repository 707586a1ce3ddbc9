package com.mivorio.dev717264.app887920;

final class Audio461186$18
	implements Runnable
{
	final Audio461186 this$0;
	final AudioItem val$a;

	Audio461186$18(Audio461186 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	/**
	 * Shows the info dialog 2 with only the item's own title and description, since there is no
	 * fetched track info here.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = val$a.title;
		// Cleared so fields from a previously shown track do not carry over.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
}
