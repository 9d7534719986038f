/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * A muxed or video-only stream; the height is the vertical resolution in pixels (e.g. 1080).
 */
public final class VideoStream extends Stream {

    private final int height;

    VideoStream(String url, MediaFormat format, int height) {
        super(url, format);
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
