/*
 * When track info arrives, fills the activity's dialog fields from the captured item and the info
 * and then shows the info dialog.
 */
package com.syvevel.acv;

final class Audioplayer_1609683563_8e64cac755_TrackInfoCallback
  implements InfoCallback
{
  final Audioplayer_1609682808_2c39b28bab activity;
  final AudioItem item;

  Audioplayer_1609683563_8e64cac755_TrackInfoCallback(Audioplayer_1609682808_2c39b28bab activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.dialogTitle = this.item.title;
    // Null info blanks artist, album and year instead of keeping values from an earlier track.
    if (info != null)
    {
      this.activity.dialogArtist = info.artist;
      this.activity.dialogAlbum = info.album;
      this.activity.dialogYear = info.year;
    }
    else
    {
      this.activity.dialogArtist = "";
      this.activity.dialogAlbum = "";
      this.activity.dialogYear = "";
    }
    this.activity.dialogComment = "";
    this.activity.dialogDetails = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    // Runs after every field is set and updateTrackInfo has run, so the dialog shows the new
    // values.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
