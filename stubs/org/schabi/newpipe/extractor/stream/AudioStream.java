/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * An audio-only stream. Both bitrates are in bits per second; -1 means unknown.
 */
public final class AudioStream extends Stream {

    private final int averageBitrate;
    private final int bitrate;

    AudioStream(String url, MediaFormat format, int averageBitrate, int bitrate) {
        super(url, format);
        this.averageBitrate = averageBitrate;
        this.bitrate = bitrate;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
