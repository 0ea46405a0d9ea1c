package com.ValraDex.Naghamat_islamia;

import android.widget.Toast;

final class Podcast28127$18 implements Runnable {
    /**
     * The outer class instance.
     */
    final Podcast28127 owner;

    /**
     * Constructor
     *
     * @param owner the owning instance
     */
    Podcast28127$18(Podcast28127 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is closed first so the toast is not left
        // behind a dialog.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
