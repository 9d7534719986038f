package com.ixdelio.ytdownloader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HLS playlist downloader.
 *
 * A master playlist is resolved to its highest-BANDWIDTH variant. The media playlist's
 * #EXT-X-MAP init segment (if any) and then every media segment are appended in order into
 * one file. Requests go through FastDownloader.open (its User-Agent, Referer and cookies), and
 * progress, pause, cancel, lastError and lastTransferredBytes go through FastDownloader's
 * listener and static fields. Encrypted playlists are refused.
 */
public class HlsDownloader {

    // BANDWIDTH only, not AVERAGE-BANDWIDTH: it must start the list or follow a comma.
    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");

    /** Same test GenericVideoExtractor uses: the path alone ends in .m3u8 (query/fragment aside). */
    public static boolean isHlsUrl(String url) {
        return url != null && url.toLowerCase().split("[?#]")[0].endsWith(".m3u8");
    }

    /** Downloads the stream behind the playlist url into dest. Returns true only when the init
     *  segment and every media segment were written. Network and HTTP errors become lastError
     *  ("HLS:IOException: HTTP 403"); anything else reaches the caller. */
    public static boolean download(Context ctx, String url, File dest, FastDownloader.Listener listener) {
        // Per-call flags are cleared as in FastDownloader.download.
        FastDownloader.paused = false; FastDownloader.cancelled = false; FastDownloader.wasPaused = false;
        FastDownloader.lastError = null; FastDownloader.lastRescueInfo = null;
        long done = 0;
        OutputStream out = null;
        try {
            URL base = new URL(url);
            String text = fetchText(base);
            // Master playlist: follow the variant with the highest BANDWIDTH.
            if (text.contains("#EXT-X-STREAM-INF")) {
                String best = null; long bestBw = -1; long bw = -1; boolean inf = false;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        Matcher m = BANDWIDTH.matcher(line.substring(18));
                        bw = m.find() ? Long.parseLong(m.group(1)) : 0; inf = true;
                    } else if (inf && line.length() > 0 && !line.startsWith("#")) {
                        // Ties keep the first listed variant.
                        if (bw > bestBw) { bestBw = bw; best = line; }
                        inf = false;
                    }
                }
                if (best == null) { FastDownloader.lastError = "HLS:NO_VARIANT"; return false; }
                base = new URL(base, best);
                text = fetchText(base);
            }
            // Media playlist: the init segment (if any) first, then the segments in order.
            List<URL> parts = new ArrayList<>();
            String map = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-KEY:")) {
                    if (!line.contains("METHOD=NONE")) { FastDownloader.lastError = "HLS:ENCRYPTED"; return false; }
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    Matcher m = URI_ATTR.matcher(line);
                    // Written where it appears; a repeat of the same init segment is not written again.
                    if (m.find()) {
                        URL u = new URL(base, m.group(1));
                        if (!u.toString().equals(map)) { parts.add(u); map = u.toString(); }
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    parts.add(new URL(base, line));
                }
            }
            if (parts.isEmpty()) { FastDownloader.lastError = "HLS:EMPTY"; return false; }

            out = new FileOutputStream(dest); // always starts over from byte 0
            byte[] buf = new byte[256 * 1024];
            long last = System.currentTimeMillis(), lastBytes = 0, lastReportAt = 0;
            for (URL part : parts) {
                HttpURLConnection c = FastDownloader.open(part.toString(), 0, -1);
                InputStream in = null;
                try {
                    int code = c.getResponseCode();
                    if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                    in = c.getInputStream();
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        // Pause waits in place, cancel ends the call — as in FastDownloader.
                        while (FastDownloader.paused && !FastDownloader.cancelled) {
                            FastDownloader.wasPaused = true;
                            try { Thread.sleep(200); } catch (Throwable ig) { }
                        }
                        if (FastDownloader.cancelled) { FastDownloader.wasPaused = false; return false; }
                        out.write(buf, 0, r);
                        done += r;
                        long now = System.currentTimeMillis();
                        // Total is unknown for a playlist (-1), reported at most every 500 ms.
                        if (listener != null && now - lastReportAt >= 500) {
                            long sp = (now - last) > 0 ? (done - lastBytes) * 1000 / (now - last) : 0;
                            FastDownloader.report(listener, done, -1, sp); lastBytes = done; last = now; lastReportAt = now;
                        }
                    }
                } finally {
                    if (in != null) try { in.close(); } catch (Throwable ig) { }
                    try { c.disconnect(); } catch (Throwable ig) { }
                }
            }
            out.close(); out = null;
            FastDownloader.report(listener, done, -1, 0);
            return true;
        } catch (IOException e) {
            if (FastDownloader.cancelled) { FastDownloader.wasPaused = false; return false; }
            String s = ("HLS:" + e.getClass().getSimpleName() + ": " + e.getMessage()).replace("\n", " ").replace("\r", " ");
            FastDownloader.lastError = s.length() > 120 ? s.substring(0, 120) : s;
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ig) { }
            FastDownloader.lastTransferredBytes = done;
        }
    }

    /** Playlist text; throws IOException("HTTP <code>") on a non-2xx reply. */
    private static String fetchText(URL u) throws IOException {
        HttpURLConnection c = FastDownloader.open(u.toString(), 0, -1);
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384]; int r;
            while ((r = in.read(b)) != -1) bo.write(b, 0, r);
            in.close();
            return bo.toString("UTF-8");
        } finally {
            try { c.disconnect(); } catch (Throwable ig) { }
        }
    }

}
