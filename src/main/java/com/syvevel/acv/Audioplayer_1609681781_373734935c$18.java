package com.syvevel.acv;

/**
 * Shows dialog 2 with only the item's own title and description, leaving artist, album, genre and
 * comment blank.
 */
final class Audioplayer_1609681781_373734935c$18 implements Runnable {
    final Audioplayer_1609681781_373734935c outer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1609681781_373734935c.access$5300(outer);
        Audioplayer_1609681781_373734935c.access$5500(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1609681781_373734935c.access$5100(outer);
        outer.infoDialogPending = true;
        outer.showDialog(2);
    }

    Audioplayer_1609681781_373734935c$18(Audioplayer_1609681781_373734935c audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        audioItem = audioitem;
    }
}
