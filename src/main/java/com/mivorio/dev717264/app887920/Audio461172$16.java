/*
 * Receives metadata callbacks for one AudioItem and passes the metadata with that item to the
 * activity's showMetadata; messages at level -3 or -1 are kept in the activity's lastBadHtml and
 * others are dropped.
 */
package com.mivorio.dev717264.app887920;

final class Audio461172$16 implements MetadataFetcher.Listener {
	final Audio461172 activity;
	final AudioItem item;

	Audio461172$16(Audio461172 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(Metadata metadata) {
		activity.showMetadata(item, metadata);
	}

	@Override
	public final void onMessage(String message, int level) {
		if (level == -3 || level == -1) {
			activity.lastBadHtml = message;
		}
	}
}
