/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * A direct media URL and its container format.
 */
public abstract class Stream {

    private final String url;
    private final MediaFormat format;

    Stream(String url, MediaFormat format) {
        this.url = url;
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
