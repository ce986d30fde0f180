/*
 * Removes the owner's dialog and shows a long toast saying the track info could not be obtained.
 */
package com.syvevel.acv;

import android.widget.Toast;

final class Audioplayer_1609681781_373734935c_UnableToGetInfoRunnable implements Runnable {
    final Audioplayer_1609682808_2c39b28bab outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1609681781_373734935c_UnableToGetInfoRunnable(Audioplayer_1609682808_2c39b28bab outer) {
        this.outer = outer;
    }
}
