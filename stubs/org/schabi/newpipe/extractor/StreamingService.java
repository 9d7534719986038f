/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor;

/**
 * The YouTube service returned by {@link NewPipe#getServiceByUrl}. The app only passes it on to
 * StreamInfo.getInfo, so it carries no members.
 */
public final class StreamingService {

    StreamingService() {}
}
