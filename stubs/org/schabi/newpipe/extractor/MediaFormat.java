/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor;

/**
 * The container format of a stream, known here only by its file suffix (e.g. "mp4", "m4a").
 */
public final class MediaFormat {

    private final String suffix;

    public MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
