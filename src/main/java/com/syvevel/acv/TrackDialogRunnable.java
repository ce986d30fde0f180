/*
 * A Runnable that rebuilds the activity's track-info dialog from the AudioItem alone, with artist,
 * album, year and comment cleared, then shows dialog 2.
 */
package com.syvevel.acv;

final class TrackDialogRunnable implements Runnable {
  final AudioItem item;
  final Audioplayer_1609682808_2c39b28bab activity;

  TrackDialogRunnable(Audioplayer_1609682808_2c39b28bab activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    // The fields are filled after prepareTrackInfoDialog and before updateTrackInfo, and dialog 3
    // has been removed first.
    activity.dialogTitle = item.title;
    activity.dialogArtist = "";
    activity.dialogAlbum = "";
    activity.dialogYear = "";
    activity.dialogComment = "";
    activity.dialogDetails = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
