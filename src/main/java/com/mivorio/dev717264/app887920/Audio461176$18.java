package com.mivorio.dev717264.app887920;

final class Audio461176$18 implements Runnable {
	final Audio461176 audio;
	final AudioItem item;

	Audio461176$18(Audio461176 myAudio, final AudioItem item) {
		this.audio = myAudio;
		this.item = item;
	}

    @Override
	public final void run() {
		// Shows the same info dialog as a null result would: title and description come from the
		// item, and every other field is empty.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoSummary = "";
		audio.infoDetails = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}

}
