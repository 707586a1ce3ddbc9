package com.mivorio.dev717264.app887920;

/**
 * One entry of an AudioCacheMap: the cache state of a track and, once downloaded, where its file is.
 */
public class CacheItem
{
    /** The names travel as strings in the STATUS extra of AudioCache.broadcast.STATUS_CHANGE. */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set while the file at path holds the whole track. */
    public boolean downloaded;
    /** Full path of the file. */
    public String path = "";
    /** The file's name relative to the cache directory. */
    public String fileName = "";
    /** Saved playback position. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
