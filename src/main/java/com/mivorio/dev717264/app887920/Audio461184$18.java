package com.mivorio.dev717264.app887920;

final class Audio461184$18 implements Runnable {
	private final Audio461184 this$0;
	private final AudioItem val$item;

	Audio461184$18(Audio461184 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		val$item = paramAudioItem;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.detailTitle = val$item.title;
		this$0.detailArtist = "";
		this$0.detailAlbum = "";
		this$0.detailGenre = "";
		this$0.detailComment = "";
		this$0.detailDescription = val$item.description;
		this$0.updateDetails();
		this$0.hasDetails = true;
		this$0.showDialog(2);
	}
}
