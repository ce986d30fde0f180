/*
 * Fills the owner's track-info dialog fields from an AudioItem alone: title and details come from
 * the item, and artist, album, year and comment are blanked. It then removes dialog 3, marks track
 * info as showing and opens dialog 2.
 */
package com.syvevel.acv;

final class Audioplayer_1609674095_e10aa52f59_TrackDialogRunnable implements Runnable {

    final Audioplayer_1609682808_2c39b28bab owner;

    final AudioItem item;

    Audioplayer_1609674095_e10aa52f59_TrackDialogRunnable(Audioplayer_1609682808_2c39b28bab owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Reset and prepare come before the fields are set, and updateTrackInfo after, so the new
        // values are applied.
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.dialogTitle = item.title;
        owner.dialogArtist = "";
        owner.dialogAlbum = "";
        owner.dialogYear = "";
        owner.dialogComment = "";
        owner.dialogDetails = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
