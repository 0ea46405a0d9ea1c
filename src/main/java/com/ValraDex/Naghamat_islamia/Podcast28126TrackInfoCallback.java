package com.ValraDex.Naghamat_islamia;

/**
 * Fills in the track info fields from the received TrackInfo (or blanks them
 * if none was received) and shows the track info dialog.
 */
final class Podcast28126TrackInfoCallback implements TrackInfoCallback {
    final Podcast28126 outer;

    final AudioItem item;

    Podcast28126TrackInfoCallback(Podcast28126 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * The removeDialog/showDialog ids match Podcast28126ItemInfoFallback, which shows the same
     * dialog; there the dialog is prepared before the fields are set, with the same result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Podcast28126.DIALOG_GETTING_INFO);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null. Title
        // and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This field is always cleared for track info, whatever was received.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        // This flag is set before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Podcast28126.DIALOG_TRACK_INFO);
    }
}
