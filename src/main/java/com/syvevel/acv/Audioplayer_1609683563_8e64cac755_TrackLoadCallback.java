/*
 * Passes track load results to the activity together with the item this callback was created for,
 * and keeps status messages only for some codes.
 */
package com.syvevel.acv;

final class Audioplayer_1609683563_8e64cac755_TrackLoadCallback
  implements TrackLoader.ResultCallback
{
  final Audioplayer_1609682808_2c39b28bab activity;
  final AudioItem item;

  Audioplayer_1609683563_8e64cac755_TrackLoadCallback(Audioplayer_1609682808_2c39b28bab activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    // The item captured at construction tells the activity which track this result belongs to.
    this.activity.onTrackResult(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // only codes -3 and -1 keep their message
    if ((code == -3) || (code == -1)) {
      this.activity.trackErrorMessage = message;
    }
  }
}
