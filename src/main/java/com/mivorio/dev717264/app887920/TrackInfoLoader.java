package com.mivorio.dev717264.app887920;

/**
 * Implemented by AudioCacheService; screens keep a reference of this type that is dropped when the
 * cache service disconnects. AudioCacheMap reports each change of an item's state through
 * CacheStatusListener.
 */
public interface TrackInfoLoader
{
    interface CacheStatusListener
    {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
