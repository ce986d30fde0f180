/*
 * A Runnable that holds only the activity; its run removes dialog 3 and then raises a toast from
 * the unable_to_get_track_info string.
 */
package com.syvevel.acv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1609683563_8e64cac755_UnableToGetInfoRunnable
  implements Runnable
{
  final Audioplayer_1609682808_2c39b28bab activity;

  Audioplayer_1609683563_8e64cac755_UnableToGetInfoRunnable(Audioplayer_1609682808_2c39b28bab activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The activity serves as the toast's Context.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
