package com.syvevel.acv;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields.
 */
final class Audioplayer_1609674095_e10aa52f59$18 implements Runnable {

    final Audioplayer_1609674095_e10aa52f59 owner;

    final AudioItem item;

    Audioplayer_1609674095_e10aa52f59$18(Audioplayer_1609674095_e10aa52f59 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1609674095_e10aa52f59.access$5300(owner);
        Audioplayer_1609674095_e10aa52f59.access$5500(owner);
        owner.dialogTitle = item.title;
        owner.dialogArtist = "";
        owner.dialogAlbum = "";
        owner.dialogGenre = "";
        owner.dialogComment = "";
        owner.dialogDescription = item.description;
        Audioplayer_1609674095_e10aa52f59.access$5100(owner);
        owner.trackInfoShown = true;
        // Runs last, so the dialog reads the fields set above.
        owner.showDialog(2);
    }
}
