/*
 * Copies the title and description from the audio item, and artist, album and year from the
 * looked-up TrackInfo, into the owner's dialog fields, then shows the dialog.
 */
package com.syvevel.acv;

final class Audioplayer_1609681781_373734935c_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1609682808_2c39b28bab outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.dialogTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if(trackInfo != null) {
            outer.dialogArtist = trackInfo.artist;
            outer.dialogAlbum = trackInfo.album;
            outer.dialogYear = trackInfo.year;
        } else {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogYear = "";
        }
        outer.dialogComment = "";
        outer.dialogDetails = audioItem.description;
        // updateTrackInfo and prepareTrackInfoDialog run after every field is set and before
        // showDialog, so the dialog is built from the new values.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    Audioplayer_1609681781_373734935c_TrackInfoCallback(Audioplayer_1609682808_2c39b28bab outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
}
