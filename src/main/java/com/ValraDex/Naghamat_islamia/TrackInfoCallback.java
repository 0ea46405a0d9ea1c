package com.ValraDex.Naghamat_islamia;

/** Receives, on the main thread, the tags that AssetInfoTask or RemoteInfoTask read; null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
