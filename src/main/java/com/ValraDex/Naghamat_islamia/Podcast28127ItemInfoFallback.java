package com.ValraDex.Naghamat_islamia;

final class Podcast28127ItemInfoFallback implements Runnable {
    final Podcast28127 owner;
    final AudioItem item;

    Podcast28127ItemInfoFallback(Podcast28127 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, which is the reverse of
        // Podcast28127TrackInfoCallback; bindTrackInfo then fills it in.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // This path has no lookup result, so only the item's title and description are shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
