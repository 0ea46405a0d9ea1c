package com.ValraDex.Naghamat_islamia;

import android.widget.Toast;

/*
 * Closes the progress dialog and reports that no track info could be fetched.
 */
final class Podcast28126$18 implements Runnable {
    final Podcast28126 outer;

    Podcast28126$18(Podcast28126 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the same dialog id 3 that the success paths remove.
        outer.removeDialog(3);
        // LENGTH_LONG gives the user time to read the failure message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
