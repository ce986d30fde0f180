/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; the owner
 * serves as the Toast's Context.
 */
package com.syvevel.acv;

import android.widget.Toast;

final class Audioplayer_1609674095_e10aa52f59_UnableToGetInfoRunnable implements Runnable {

    final Audioplayer_1609682808_2c39b28bab owner;

    Audioplayer_1609674095_e10aa52f59_UnableToGetInfoRunnable(Audioplayer_1609682808_2c39b28bab owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
