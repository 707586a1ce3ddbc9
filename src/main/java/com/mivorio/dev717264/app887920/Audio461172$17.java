/*
 * Handles a track info result for one AudioItem: it removes dialog 3, cancels the pending request,
 * fills the activity's track fields from the item and the result, using empty strings for artist,
 * album and genre when the result is null, then updates the views and controls and shows dialog 2.
 */
package com.mivorio.dev717264.app887920;

final class Audio461172$17 implements TrackInfoListener {
	final Audio461172 activity;
	final AudioItem item;

	Audio461172$17(Audio461172 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackTitle = item.title;
		if (result != null) {
			activity.trackArtist = result.artist;
			activity.trackAlbum = result.album;
			activity.trackGenre = result.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackFile = item.file;
		activity.updateTrackInfoViews();
		activity.trackInfoReady = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
