package com.ValraDex.Naghamat_islamia;

/*
 * Shows the track info dialog with only the item's title and description.
 */
final class Podcast28126$17 implements Runnable {
    final Podcast28126 outer;

    final AudioItem item;

    Podcast28126$17(Podcast28126 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        // This flag is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
