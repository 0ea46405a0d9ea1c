package com.ValraDex.Naghamat_islamia;

final class Podcast28127StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Podcast28127 owner;
    final AudioItem item;

    Podcast28127StreamInfoListener(Podcast28127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(final LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String taskHtml, int errorCode) {
        // Only ERROR_HTTP and ERROR_UNREADABLE save the returned HTML on the owner; other errors
        // are dropped without any action.
        if (errorCode == MetadataFetchTask.ERROR_HTTP
                    || errorCode == MetadataFetchTask.ERROR_UNREADABLE) {
            owner.lastHtml = taskHtml;
        }
    }
}
