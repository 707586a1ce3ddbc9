package com.mivorio.dev717264.app887920;

final class Audio461184$17 implements TrackInfoListener {
	private final Audio461184 this$0;
	private final AudioItem val$item;

	Audio461184$17(Audio461184 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		val$item = paramAudioItem; 
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.detailTitle = val$item.title;
		if (paramTrackInfo != null) {
			this$0.detailArtist = paramTrackInfo.artist;
			this$0.detailAlbum = paramTrackInfo.album;
			this$0.detailGenre = paramTrackInfo.genre;
		} else {
			this$0.detailArtist = "";
			this$0.detailAlbum = "";
			this$0.detailGenre = "";
		}			
		this$0.detailComment = "";
		this$0.detailDescription = val$item.description;
		this$0.updateDetails();
		this$0.hasDetails = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
