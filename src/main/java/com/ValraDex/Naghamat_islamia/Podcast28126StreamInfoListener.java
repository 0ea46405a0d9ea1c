package com.ValraDex.Naghamat_islamia;

/**
 * Callback that hands the loaded result off to Podcast28126 and remembers
 * the response text for the ERROR_HTTP and ERROR_UNREADABLE codes.
 */
final class Podcast28126StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Podcast28126 outer;

    final AudioItem item;

    Podcast28126StreamInfoListener(Podcast28126 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(LoadResult loadResult) {
        // The result is handed to the outer class together with the item it was requested for.
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only ERROR_HTTP and ERROR_UNREADABLE responses are kept. Other codes leave lastBadHtml
        // unchanged.
        if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_UNREADABLE) {
            outer.lastBadHtml = html;
        }
    }
}
