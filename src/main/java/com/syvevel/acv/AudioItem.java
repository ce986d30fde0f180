package com.syvevel.acv;

/**
 * One track of a playlist: its URL, title, description and MIME type.
 */
class AudioItem {

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
