package com.syvevel.acv;

/**
 * Fills the info fields from the fetched track info and then shows dialog 2.
 */
final class Audioplayer_1609681781_373734935c$17 implements InfoCallback {
    final Audioplayer_1609681781_373734935c outer;
    final AudioItem audioItem;

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1609681781_373734935c.access$5300(outer);
        outer.infoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and genre blank.
        if(trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, and the description always comes from the item rather
        // than the fetched info.
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1609681781_373734935c.access$5100(outer);
        outer.infoDialogPending = true;
        Audioplayer_1609681781_373734935c.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1609681781_373734935c$17(Audioplayer_1609681781_373734935c audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        audioItem = audioitem;
    }
}
