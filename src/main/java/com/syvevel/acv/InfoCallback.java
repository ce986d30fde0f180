package com.syvevel.acv;

/**
 * Receives the tags read from a track's file; null when the file has none of them.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
