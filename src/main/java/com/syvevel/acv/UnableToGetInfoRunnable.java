/*
 * Reports a failed track-info lookup to the user on the given activity.
 */
package com.syvevel.acv;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class UnableToGetInfoRunnable implements Runnable {
  final Audioplayer_1609682808_2c39b28bab activity;

  UnableToGetInfoRunnable(Audioplayer_1609682808_2c39b28bab activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // The text comes from a string resource, so it follows the app's locale.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
