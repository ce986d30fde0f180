package com.syvevel.acv;

/**
 * Fills the owner's dialog fields for the item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1609674095_e10aa52f59$17
// super class and interfaces
        implements InfoCallback {

    final Audioplayer_1609674095_e10aa52f59 owner;
    final AudioItem item;

    Audioplayer_1609674095_e10aa52f59$17(Audioplayer_1609674095_e10aa52f59 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1609674095_e10aa52f59.access$5300(owner);
        owner.dialogTitle = item.title;
        // Null track info blanks artist, album and genre, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            owner.dialogArtist = trackInfo.artist;
            owner.dialogAlbum = trackInfo.album;
            owner.dialogGenre = trackInfo.genre;
        } else {
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogGenre = "";
        }
        owner.dialogComment = "";
        owner.dialogDescription = item.description;
        Audioplayer_1609674095_e10aa52f59.access$5100(owner);
        owner.trackInfoShown = true;
        Audioplayer_1609674095_e10aa52f59.access$5500(owner);
        // Runs last, so dialog 2 is built from the fields set above.
        owner.showDialog(2);
    }
}
