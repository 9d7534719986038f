/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 *
 * Page format. getInfo fetches the watch URL with GET through the Downloader given to
 * NewPipe.init and reads the body as plain text, one stream per line, fields separated by
 * spaces or tabs:
 *
 *     video     <url> <format-suffix> <height>
 *     videoOnly <url> <format-suffix> <height>
 *     audio     <url> <format-suffix> <average-bitrate> <bitrate>
 *
 * e.g. "videoOnly https://cdn.example/v1080 mp4 1080" or "audio https://cdn.example/a m4a -1 128000".
 * Bitrates are bits per second, -1 when unknown. Blank lines are skipped; any other line, or a
 * number that does not parse, throws ExtractionException. Lines keep their order in each list.
 *
 * Address. When the system property newpipe.stub.base is set (e.g. "http://127.0.0.1:8080"), it
 * replaces the scheme and host (and port) of the URL before fetching; path and query are kept,
 * so https://www.youtube.com/watch?v=ID is fetched as http://127.0.0.1:8080/watch?v=ID.
 *
 * Status. 429 throws ReCaptchaException; any other code of 400 or above throws IOException.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * The streams of one video, read from its watch page.
 */
public final class StreamInfo {

    /** Replaces scheme and host of every fetched URL when set. */
    private static final String BASE_PROPERTY = "newpipe.stub.base";

    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo() {}

    public static StreamInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        String target = url;
        String base = System.getProperty(BASE_PROPERTY);
        if (base != null && !base.isEmpty()) {
            int hostStart = url.indexOf("://") + 3;
            int pathStart = hostStart;
            while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) pathStart++;
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            target = base + url.substring(pathStart);
        }

        Response r = NewPipe.getDownloader().execute(
                new Request("GET", target, Collections.emptyMap(), null));
        if (r.responseCode() == 429) {
            throw new ReCaptchaException("reCaptcha challenge requested for " + target);
        }
        if (r.responseCode() >= 400) {
            throw new IOException("HTTP " + r.responseCode() + " for " + target);
        }

        StreamInfo info = new StreamInfo();
        String body = r.responseBody() != null ? r.responseBody() : "";
        for (String line : body.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            String[] f = t.split("[ \t]+");
            try {
                if ((f[0].equals("video") || f[0].equals("videoOnly")) && f.length == 4) {
                    VideoStream vs = new VideoStream(f[1], new MediaFormat(f[2]), Integer.parseInt(f[3]));
                    (f[0].equals("video") ? info.videoStreams : info.videoOnlyStreams).add(vs);
                } else if (f[0].equals("audio") && f.length == 5) {
                    info.audioStreams.add(new AudioStream(f[1], new MediaFormat(f[2]),
                            Integer.parseInt(f[3]), Integer.parseInt(f[4])));
                } else {
                    throw new ExtractionException("Unreadable stream line: " + t);
                }
            } catch (NumberFormatException e) {
                throw new ExtractionException("Bad number in stream line: " + t, e);
            }
        }
        return info;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
