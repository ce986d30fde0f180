package com.syvevel.acv;

/**
 * The outcome of loading one track: its URL and the local file path, null when loading failed.
 */
final class TrackResult {
    final String url;
    final String path;

    TrackResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
