package com.ValraDex.Naghamat_islamia;

/**
 * One callback for the three track-info tasks: a stream's status (MetadataFetchTask) or a file's
 * tags (AssetInfoTask, RemoteInfoTask) end in onInfoPostExecute. A file's tags carry no stream
 * status, so they arrive as LoadResult.none().
 */
public abstract class InfoTaskLoadHandler implements MetadataFetchTask.LoadListener, TrackInfoCallback {

    public abstract void onInfoPostExecute(AudioItem item, LoadResult result);

    @Override
    public void onLoadComplete(LoadResult result) {
        onInfoPostExecute(null, result);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        onInfoPostExecute(null, LoadResult.none());
    }
}
