package com.syvevel.acv;

/**
 * Fills the info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1609683563_8e64cac755$17
  implements InfoCallback
{
  final Audioplayer_1609683563_8e64cac755 activity;
  final AudioItem item;

  Audioplayer_1609683563_8e64cac755$17(Audioplayer_1609683563_8e64cac755 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer_1609683563_8e64cac755.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // The comment is always cleared, even when track info is present.
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1609683563_8e64cac755.access$5100(this.activity);
    this.activity.infoDialogShown = true;
    Audioplayer_1609683563_8e64cac755.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
