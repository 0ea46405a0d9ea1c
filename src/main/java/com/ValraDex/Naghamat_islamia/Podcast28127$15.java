package com.ValraDex.Naghamat_islamia;

final class Podcast28127$15 implements MetadataFetchTask.LoadListener {
    /**
     * The outer class instance.
     */
    final Podcast28127 owner;
    /**
     * The captured item.
     */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param owner the owning instance
     * @param item  the captured item
     */
    Podcast28127$15(Podcast28127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(final LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String taskHtml, int errorCode) {
        // Only error codes -3 and -1 save the returned HTML on the owner; other errors are dropped
        // without any action.
        if (errorCode == -3
                    || errorCode == -1) {
            owner.lastHtml = taskHtml;
        }
    }
}
