package com.ixdelio.ytdownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Re-extracts a YouTube video through NewPipeExtractor to obtain fresh direct stream URLs.
 * NewPipe is initialised once, lazily, with the small {@link Downloader} defined below.
 */
public final class StreamReextract {

    /**
     * Only written inside the synchronized fetch, so NewPipe.init runs at most once per process.
     */
    private static volatile boolean ready;

    private StreamReextract() {}

    /**
     * The class lock covers both initialisation and the network fetch, so concurrent callers run
     * one after another. The id is appended to the watch URL without encoding.
     */
    private static synchronized StreamInfo fetch(String videoId) throws Exception {
        if (!ready) {
            NewPipe.init(new MiniDownloader());
            ready = true;
        }
        String url = "https://www.youtube.com/watch?v=" + videoId;
        return StreamInfo.getInfo(NewPipe.getServiceByUrl(url), url);
    }

    /**
     * Returns an empty string when there is no format or when anything throws, so callers can
     * compare suffixes with equals and need no null check.
     */
    private static String suffixOf(Stream s) {
        try {
            return s.getFormat() != null ? s.getFormat().getSuffix() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Prefers the average bitrate and falls back to the nominal one. Non-positive values become 0;
     * for example, average -1 and bitrate 128000 gives 128000, and both -1 gives 0.
     */
    private static int bitrateOf(AudioStream a) {
        try {
            int b = a.getAverageBitrate();
            if (b <= 0) b = a.getBitrate();
            return b > 0 ? b : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Re-fetch the YouTube video and return a FRESH direct URL for the requested video
     * stream at the given vertical resolution (e.g. 1080). Returns null on any error.
     */
    public static String freshVideoUrl(String videoId, int wantHeight) {
        // Invalid arguments return null before any network access.
        if (videoId == null || videoId.isEmpty() || wantHeight <= 0) return null;
        try {
            StreamInfo info = fetch(videoId);
            // Muxed streams are searched before video-only ones, and the first exact height match
            // wins. There is no nearest-height fallback, so asking for 1080 when no stream has
            // that height returns null.
            if (info.getVideoStreams() != null) {
                for (VideoStream vs : info.getVideoStreams()) {
                    if (vs.getHeight() == wantHeight && vs.getUrl() != null && !vs.getUrl().isEmpty()) {
                        return vs.getUrl();
                    }
                }
            }
            if (info.getVideoOnlyStreams() != null) {
                for (VideoStream vs : info.getVideoOnlyStreams()) {
                    if (vs.getHeight() == wantHeight && vs.getUrl() != null && !vs.getUrl().isEmpty()) {
                        return vs.getUrl();
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Re-fetch the YouTube video and return a FRESH audio stream URL. Of the audio streams that
     * have a usable URL, a later one replaces the choice when it is of the other kind (m4a or
     * not) or of the same kind with a higher bitrate. Returns null on any error.
     */
    public static String freshAudioUrl(String videoId) {
        if (videoId == null || videoId.isEmpty()) return null;
        try {
            StreamInfo info = fetch(videoId);
            AudioStream best = null;
            if (info.getAudioStreams() != null) {
                for (AudioStream a : info.getAudioStreams()) {
                    if (a.getUrl() == null || a.getUrl().isEmpty()) continue;
                    if (best != null && "m4a".equals(suffixOf(a)) == "m4a".equals(suffixOf(best))) {
                        if (bitrateOf(a) <= bitrateOf(best)) continue;
                    }
                    // A stream of the same kind (m4a or not) replaces the choice only with a higher
                    // bitrate; a stream of the other kind always replaces it.
                    best = a;
                }
            }
            return best != null ? best.getUrl() : null;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Re-fetch the YouTube video and return a video + audio pair at the given height as a
     * 2-element array {videoUrl, audioUrl}; either element may be null. Video-only streams
     * are preferred, muxed streams are the fallback. Values found before an error are kept.
     */
    public static String[] freshMergeUrls(String videoId, int wantHeight) {
        // Always returns a two-element array, never null, even when the arguments are invalid.
        String[] result = new String[] { null, null };
        if (videoId == null || videoId.isEmpty() || wantHeight <= 0) return result;
        try {
            StreamInfo info = fetch(videoId);
            // This is the reverse of the order in freshVideoUrl: video-only streams come first
            // here, because the audio is supplied separately.
            if (info.getVideoOnlyStreams() != null) {
                for (VideoStream vs : info.getVideoOnlyStreams()) {
                    if (vs.getHeight() == wantHeight && vs.getUrl() != null && !vs.getUrl().isEmpty()) {
                        result[0] = vs.getUrl(); break;
                    }
                }
            }
            if (result[0] == null && info.getVideoStreams() != null) {
                for (VideoStream vs : info.getVideoStreams()) {
                    if (vs.getHeight() == wantHeight && vs.getUrl() != null && !vs.getUrl().isEmpty()) {
                        result[0] = vs.getUrl(); break;
                    }
                }
            }
            // If audio selection throws, result[0] is kept and result[1] stays null.
            AudioStream best = null;
            if (info.getAudioStreams() != null) {
                for (AudioStream a : info.getAudioStreams()) {
                    if (a.getUrl() == null || a.getUrl().isEmpty()) continue;
                    if (best != null && "m4a".equals(suffixOf(a)) == "m4a".equals(suffixOf(best))) {
                        if (bitrateOf(a) <= bitrateOf(best)) continue;
                    }
                    best = a;
                }
            }
            result[1] = best != null ? best.getUrl() : null;
        } catch (Throwable ignored) {}
        return result;
    }

    /**
     * Minimal synchronous {@link Downloader} over HttpURLConnection.
     */
    private static class MiniDownloader extends Downloader {
        @Override
        public Response execute(Request request) throws IOException, ReCaptchaException {
            URL url = new URL(request.url());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(request.httpMethod());
            // Each request opens its own connection, with 30-second connect and read limits.
            c.setConnectTimeout(30_000);
            c.setReadTimeout(30_000);
            c.setInstanceFollowRedirects(true);

            Map<String, List<String>> hdrs = request.headers();
            if (hdrs != null) {
                for (Map.Entry<String, List<String>> e : hdrs.entrySet()) {
                    if (e.getKey() == null) continue;
                    // addRequestProperty keeps every value of a multi-valued header. Entries with
                    // a null key are skipped.
                    for (String v : e.getValue()) c.addRequestProperty(e.getKey(), v);
                }
            }
            // The fallback User-Agent is set only when the request did not supply one.
            if (c.getRequestProperty("User-Agent") == null) {
                c.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36");
            }

            byte[] data = request.dataToSend();
            // setDoOutput must come before getOutputStream. An empty body is not sent at all.
            if (data != null && data.length > 0) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
            }

            int code = c.getResponseCode();
            InputStream is = null;
            // For error statuses getInputStream throws, so the error body is read instead. If that
            // is also null, the body stays "".
            try { is = c.getInputStream(); } catch (IOException e) { is = c.getErrorStream(); }
            String body = "";
            if (is != null) {
                InputStream stream = is;
                String enc = c.getContentEncoding();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Only gzip is decoded. The body is always read as UTF-8, whatever charset the
                // response declares. The stream is closed however the read ends.
                try {
                    if ("gzip".equalsIgnoreCase(enc)) stream = new GZIPInputStream(stream);
                    byte[] buf = new byte[8192];
                    for (int n; (n = stream.read(buf)) != -1; ) out.write(buf, 0, n);
                } finally {
                    stream.close();
                }
                body = out.toString("UTF-8");
            }

            Map<String, List<String>> responseHeaders = new HashMap<>();
            Map<String, List<String>> headerFields = c.getHeaderFields();
            if (headerFields != null) {
                for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
                    // HttpURLConnection stores the status line under a null key, and that entry is
                    // dropped here.
                    if (e.getKey() != null) responseHeaders.put(e.getKey(), e.getValue());
                }
            }
            // getURL reports the final address after any redirects were followed.
            return new Response(code, c.getResponseMessage(), responseHeaders, body, c.getURL().toString());
        }
    }
}
