package com.ValraDex.Naghamat_islamia;

import android.widget.Toast;

final class Podcast28127TrackInfoFailure implements Runnable {
    final Podcast28127 owner;

    Podcast28127TrackInfoFailure(Podcast28127 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first so the toast is not left behind a dialog.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
