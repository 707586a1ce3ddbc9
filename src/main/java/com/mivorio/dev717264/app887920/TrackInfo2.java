package com.mivorio.dev717264.app887920;

/**
 * The status of a live stream, as its server's SHOUTcast status line (/7.html) gives it:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the title of the song playing.
 */
public class TrackInfo2 {
    // The one instance that means "fetched, nothing usable"; callers compare with ==.
    private static final TrackInfo2 EMPTY_STREAM_INFO = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 = offline, anything else = online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo2 emptyStreamInfo() {
        return EMPTY_STREAM_INFO;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
