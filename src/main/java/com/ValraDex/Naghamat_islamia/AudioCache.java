package com.ValraDex.Naghamat_islamia;

/** Read access to the audio cache that the track lists show; AudioCacheService implements it. */
public interface AudioCache {
    /** The saved playback position of the url's item, in milliseconds (0 when none). */
    int getPlaybackPosition(String url);

    CacheItem.Status getItemStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
