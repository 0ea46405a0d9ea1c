package com.ValraDex.Naghamat_islamia;

/**
 * Callback that hands the loaded result off to Podcast28126 and remembers
 * the response text for the -3 and -1 codes.
 */
final class Podcast28126$15 implements MetadataFetchTask.LoadListener {
    /**
     * Callback from MetadataFetchTask for one audio item.
     */
    final/* synthetic field */Podcast28126 outer;

    final/* synthetic field */AudioItem item;

    Podcast28126$15(Podcast28126 Podcast28126, AudioItem item) {
        outer = Podcast28126;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(LoadResult loadResult) {
        // The result is handed to the outer class together with the item it was requested for.
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only responses with code -3 or -1 are kept. Other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
