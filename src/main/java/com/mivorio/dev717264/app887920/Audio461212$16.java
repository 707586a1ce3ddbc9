/*
 * Callback for a metadata fetch: it shows the loaded track info for the item on Audio461212, or
 * stores the error text only for error codes -1 and -3.
 */
package com.mivorio.dev717264.app887920;

final class Audio461212$16 implements MetadataFetchTask.LoadCallback {
    final Audio461212 audio; final AudioItem item;
    Audio461212$16(Audio461212 activity, AudioItem item) { audio = activity; this.item = item; }
    @Override
    public final void onError(String s, int errNo) {
    	if(errNo == -3 || errNo == -1)
    		audio.metadataError = s;
    }
    @Override
    public final void onLoaded(TrackInfo2 info) { audio.showTrackInfo(item, info); }
}
