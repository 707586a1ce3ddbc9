/*
 * Fills the activity's track fields with the item's title and file and blank artist, album, genre
 * and comment, reaching the same end state as a null track info result, then shows dialog 2; here
 * refreshControls runs before trackInfoReady is set.
 */
package com.mivorio.dev717264.app887920;

final class Audio461172$18 implements Runnable {
	final Audio461172 activity;
	final AudioItem item;

	Audio461172$18(Audio461172 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshControls();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackFile = item.file;
		activity.updateTrackInfoViews();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
