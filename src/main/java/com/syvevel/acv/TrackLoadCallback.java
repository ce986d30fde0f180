/*
 * Forwards the load result for a fixed AudioItem to the activity and keeps some status messages
 * for it.
 */
package com.syvevel.acv;

final class TrackLoadCallback implements TrackLoader.ResultCallback {
  final AudioItem item;
  final Audioplayer_1609682808_2c39b28bab activity;

  TrackLoadCallback(Audioplayer_1609682808_2c39b28bab activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackresult) {
    activity.onTrackResult(item, trackresult);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only the messages of error codes -3 and -1 are remembered
    if (code == -3 || code == -1) {
      // Messages with other codes leave trackErrorMessage as it was.
      activity.trackErrorMessage = message;
    }
  }
}
