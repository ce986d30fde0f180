package com.syvevel.acv;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields so no
 * earlier values remain.
 */
final class Audioplayer_1609683563_8e64cac755$18
  implements Runnable
{
  final Audioplayer_1609683563_8e64cac755 activity;
  final AudioItem item;

  Audioplayer_1609683563_8e64cac755$18(Audioplayer_1609683563_8e64cac755 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1609683563_8e64cac755.access$5300(this.activity);
    Audioplayer_1609683563_8e64cac755.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1609683563_8e64cac755.access$5100(this.activity);
    this.activity.infoDialogShown = true;
    this.activity.showDialog(2);
  }
}
