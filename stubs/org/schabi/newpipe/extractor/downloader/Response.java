/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * The answer a {@link Downloader} returns. The stand-in reads only the status code and body; the
 * message, headers and final URL are accepted as the app passes them and not kept.
 */
public final class Response {

    private final int responseCode;
    private final String responseBody;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }
}
