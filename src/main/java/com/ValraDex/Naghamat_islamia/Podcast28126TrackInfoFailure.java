package com.ValraDex.Naghamat_islamia;

import android.widget.Toast;

/*
 * Closes the progress dialog and reports that no track info could be fetched.
 */
final class Podcast28126TrackInfoFailure implements Runnable {
    final Podcast28126 outer;

    Podcast28126TrackInfoFailure(Podcast28126 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the same dialog that the success paths remove.
        outer.removeDialog(Podcast28126.DIALOG_GETTING_INFO);
        // LENGTH_LONG gives the user time to read the failure message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
