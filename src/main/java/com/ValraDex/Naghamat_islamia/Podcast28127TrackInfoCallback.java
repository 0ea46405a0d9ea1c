/*
 * Fills the owner's track-info fields from the audio item and, when present, the received
 * TrackInfo, then replaces dialog 3 with dialog 2 showing them.
 */
package com.ValraDex.Naghamat_islamia;

final class Podcast28127TrackInfoCallback implements TrackInfoCallback {
    final Podcast28127 owner;
    final AudioItem item;

    Podcast28127TrackInfoCallback(Podcast28127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank while title and description still
        // come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        // The dialog is prepared after bindTrackInfo has filled the fields.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
