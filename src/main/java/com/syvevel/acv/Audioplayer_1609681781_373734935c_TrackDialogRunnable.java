/*
 * Fills the owner's dialog fields from the item alone. prepareTrackInfoDialog can run before the
 * fields are set because it only drops the cached dialog; showDialog(2) at the end rebuilds it
 * from them.
 */
package com.syvevel.acv;

/**
 * Shows dialog 2 with only the item's own title and description, leaving artist, album, year and
 * comment blank.
 */
final class Audioplayer_1609681781_373734935c_TrackDialogRunnable implements Runnable {
    final Audioplayer_1609682808_2c39b28bab outer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.dialogTitle = audioItem.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogYear = "";
        outer.dialogComment = "";
        outer.dialogDetails = audioItem.description;
        // Must follow the field writes; with only the description non-blank, the text is just that
        // description.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audioplayer_1609681781_373734935c_TrackDialogRunnable(Audioplayer_1609682808_2c39b28bab outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
}
