/*
 * Passes a track loader's result to the owner together with the AudioItem it was created for, so
 * the owner knows which track the result belongs to. Status callbacks are ignored unless the code
 * is one of the two kept below.
 */
package com.syvevel.acv;

final class Audioplayer_1609674095_e10aa52f59_TrackLoadCallback implements TrackLoader.ResultCallback {

    final Audioplayer_1609682808_2c39b28bab owner;
    final AudioItem item;

    Audioplayer_1609674095_e10aa52f59_TrackLoadCallback(Audioplayer_1609682808_2c39b28bab owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        owner.onTrackResult(item, trackResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // keep the message for codes -3 and -1
        if ((code == -3) || (code == -1))
            owner.trackErrorMessage = message;
    }
}
