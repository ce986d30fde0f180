/*
 * Forwards a track load result to the owner together with the item it was started for. Status
 * messages are kept as the owner's error message.
 */
package com.syvevel.acv;

final class Audioplayer_1609681781_373734935c_TrackLoadCallback implements TrackLoader.ResultCallback {
    final Audioplayer_1609682808_2c39b28bab outer;
    final AudioItem audioItem;

    @Override
    public final void onResult(TrackResult trackResult) {
        outer.onTrackResult(audioItem, trackResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Other codes are ignored. A later matching message overwrites an earlier one.
        if(code == -3 || code == -1)
            outer.trackErrorMessage = message;
    }

    Audioplayer_1609681781_373734935c_TrackLoadCallback(Audioplayer_1609682808_2c39b28bab outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
}
