/*
 * Fills the activity's track-info fields from a TrackInfo result, with empty strings in place of
 * missing data, and then shows dialog 2 in place of dialog 3.
 */
package com.syvevel.acv;

final class TrackInfoCallback implements InfoCallback {
  final AudioItem item;
  final Audioplayer_1609682808_2c39b28bab activity;

  TrackInfoCallback(Audioplayer_1609682808_2c39b28bab activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.dialogTitle = item.title;
    // A null TrackInfo still shows the dialog, with only the title and details filled.
    if (trackInfo != null) {
      activity.dialogArtist = trackInfo.artist;
      activity.dialogAlbum = trackInfo.album;
      activity.dialogYear = trackInfo.year;
    } else {
      activity.dialogArtist = "";
      activity.dialogAlbum = "";
      activity.dialogYear = "";
    }
    activity.dialogComment = "";
    activity.dialogDetails = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are set and updated.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
