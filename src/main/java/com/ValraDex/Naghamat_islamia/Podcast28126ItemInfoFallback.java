/*
 * Swaps the progress dialog of a Podcast28126 for its track info dialog, filled from the AudioItem
 * alone.
 */
package com.ValraDex.Naghamat_islamia;

/*
 * Shows the track info dialog with only the item's title and description.
 */
final class Podcast28126ItemInfoFallback implements Runnable {
    final Podcast28126 outer;

    final AudioItem item;

    Podcast28126ItemInfoFallback(Podcast28126 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Podcast28126.DIALOG_GETTING_INFO);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings before bindTrackInfo runs.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(Podcast28126.DIALOG_TRACK_INFO);
    }
}
