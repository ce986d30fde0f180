/*
 * Receives track info for an AudioItem and fills the owner's dialog fields: artist, album and year
 * come from the TrackInfo, and title and details from the item. It then removes dialog 3 and shows
 * dialog 2. Here prepareTrackInfoDialog runs after updateTrackInfo, the reverse of the track
 * dialog runnable.
 */
package com.syvevel.acv;

final class Audioplayer_1609674095_e10aa52f59_TrackInfoCallback implements InfoCallback {

    final Audioplayer_1609682808_2c39b28bab owner;
    final AudioItem item;

    Audioplayer_1609674095_e10aa52f59_TrackInfoCallback(Audioplayer_1609682808_2c39b28bab owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.dialogTitle = item.title;
        // Null track info blanks artist, album and year, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            owner.dialogArtist = trackInfo.artist;
            owner.dialogAlbum = trackInfo.album;
            owner.dialogYear = trackInfo.year;
        } else {
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogYear = "";
        }
        owner.dialogComment = "";
        owner.dialogDetails = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
