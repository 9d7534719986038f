/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * Holds the process-wide {@link Downloader} and maps URLs to the one service the stand-in knows.
 */
public final class NewPipe {

    private static final StreamingService YOUTUBE = new StreamingService();

    private static volatile Downloader downloader;

    private NewPipe() {}

    public static void init(Downloader d) {
        downloader = d;
    }

    /** Used by StreamInfo to fetch pages. Null until init has run. */
    public static Downloader getDownloader() {
        return downloader;
    }

    /**
     * Only youtube.com (any subdomain) and youtu.be addresses have a service; any other URL
     * throws ExtractionException.
     */
    public static StreamingService getServiceByUrl(String url) throws ExtractionException {
        String host = "";
        int start = url != null ? url.indexOf("://") : -1;
        if (start >= 0) {
            host = url.substring(start + 3).split("[/?#:]", 2)[0].toLowerCase();
        }
        if (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be")) {
            return YOUTUBE;
        }
        throw new ExtractionException("No service can handle the url = \"" + url + "\"");
    }
}
