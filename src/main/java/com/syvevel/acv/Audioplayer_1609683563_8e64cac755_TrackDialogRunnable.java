/*
 * Runs on the activity to swap dialog 3 for dialog 2. It resets and prepares the track-info
 * fields, fills them from the item, and flags showingTrackInfo before calling showDialog.
 */
package com.syvevel.acv;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields so no
 * earlier values remain.
 */
final class Audioplayer_1609683563_8e64cac755_TrackDialogRunnable
  implements Runnable
{
  final Audioplayer_1609682808_2c39b28bab activity;
  final AudioItem item;

  Audioplayer_1609683563_8e64cac755_TrackDialogRunnable(Audioplayer_1609682808_2c39b28bab activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    // No tags are read on this path, so artist, album, year and comment are set to empty strings.
    this.activity.dialogTitle = this.item.title;
    this.activity.dialogArtist = "";
    this.activity.dialogAlbum = "";
    this.activity.dialogYear = "";
    this.activity.dialogComment = "";
    this.activity.dialogDetails = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
