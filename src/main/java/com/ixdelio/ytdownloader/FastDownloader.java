package com.ixdelio.ytdownloader;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Parallel ranged HTTP(S) downloader.
 *
 * Files of at least 1 MiB on servers that honour Range requests are fetched in N
 * concurrent parts. Each part writes only its own byte range; a part is recorded in
 * the ".parts" sidecar only after it reached its end byte, and a ".parts.meta" file
 * binds that list to the total size and URL, so an interrupted download can resume
 * without mixing bytes from different URLs. Slow parts are split and their tail is
 * fetched by a helper connection.
 *
 * Otherwise a single resumable connection is used. If the system resolver cannot
 * resolve the host, a DNS-over-HTTPS lookup is tried and the transfer is redone over
 * a raw TLS socket to the resolved address.
 */
public class FastDownloader {

    /**
     * Called from the transfer thread, and on the multi-part path from a progress thread every 500
     * ms. A listener throw is swallowed by report().
     */
    public interface Listener {
        void onProgress(long doneBytes, long totalBytes, long speedBytesPerSec);
    }

    private static final String UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36";

    // Wall-clock budget for the first payload byte of a download() call. Once it is
    // spent without any byte moved, the retry loops stop instead of backing off further.
    private static final long PREBYTE_BUDGET_MS = 60_000L;
    /**
     * volatile because part, helper and monitor threads all read it.
     */
    private static volatile long preByteDeadlineMs;

    /**
     * A deadline of 0 means no call is in progress, and it never expires.
     */
    private static boolean preByteExpired() {
        return preByteDeadlineMs > 0L && System.currentTimeMillis() > preByteDeadlineMs;
    }

    // Read buffer: 512 KiB for googlevideo on LOW-tier devices, 2 MiB otherwise.
    private static int bufferBytesFor(String url) {
        try {
            boolean gv = url != null && url.contains("googlevideo.com");
            // Any failure reading the device tier keeps the 2 MiB buffer.
            if (gv && DeviceCapability.get().tier == DeviceCapability.Tier.LOW) return 512 * 1024;
        } catch (Throwable ig) { }
        return 2 * 1024 * 1024;
    }

    // Part count by size, then capped at 4 for googlevideo on LOW-tier devices.
    static int partCountFor(long total, boolean googleVideo) {
        int parts;
        if (googleVideo) {
            // Examples: 30 MiB gives 8 parts on a googlevideo URL and 4 elsewhere. 600 MiB gives
            // 16 either way.
            parts = (total >= 50L * 1024 * 1024) ? 16
                    : (total >= 10L * 1024 * 1024) ? 8 : 4;
        } else {
            parts = (total >= 500L * 1024 * 1024) ? 16
                    : (total >= 50L * 1024 * 1024) ? 8 : 4;
        }
        if (googleVideo && parts > 4) {
            try {
                if (DeviceCapability.get().tier == DeviceCapability.Tier.LOW) parts = 4;
            } catch (Throwable ig) { }
        }
        // The part count is never below 1, which the part-size division relies on.
        return Math.max(1, parts);
    }

    /** Per-host Referer for known media CDNs. null = none. */
    public static String refererFor(String url) {
        if (url == null) return null;
        // CDN host checks come before the .com fallbacks.
        if (url.contains("fbcdn")) return "https://www.facebook.com/";
        if (url.contains("tiktokcdn")) return "https://www.tiktok.com/";
        if (url.contains("cdninstagram")) return "https://www.instagram.com/";
        if (url.contains("googlevideo")) return "https://www.youtube.com/";
        if (url.contains("facebook.com")) return "https://www.facebook.com/";
        if (url.contains("tiktok.com")) return "https://www.tiktok.com/";
        if (url.contains("instagram.com")) return "https://www.instagram.com/";
        return null;
    }

    /** Cookie header built from the default CookieManager's store for this URL, or null. */
    public static String cookieHeaderFor(String url) {
        try {
            CookieHandler h = CookieHandler.getDefault();
            // Only a CookieManager exposes its store. Any other default handler, or none, sends no
            // Cookie header.
            if (h instanceof CookieManager) {
                java.net.CookieStore cs = ((CookieManager) h).getCookieStore();
                List<HttpCookie> all = cs.get(new URI(url));
                if (all == null || all.isEmpty()) return null;
                StringBuilder sb = new StringBuilder();
                for (HttpCookie c : all) {
                    if (sb.length() > 0) sb.append("; ");
                    // Example: cookies a=1 and b=2 give "a=1; b=2".
                    sb.append(c.getName()).append('=').append(c.getValue());
                }
                return sb.length() > 0 ? sb.toString() : null;
            }
        } catch (Throwable ig) { }
        return null;
    }

    static HttpURLConnection open(String url, long from, long to) throws IOException {
        // Only the request URL is rewritten. Referer and cookie lookups use url as given.
        HttpURLConnection c = (HttpURLConnection) new URL(withRateBypass(url)).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Encoding", "identity"); // ranges need identity-encoded bytes
        c.setRequestProperty("Connection", "keep-alive");
        String ref = refererFor(url);
        if (ref != null) c.setRequestProperty("Referer", ref);
        String ck = cookieHeaderFor(url);
        if (ck != null) c.setRequestProperty("Cookie", ck);
        // Examples: (0, 0) sends "bytes=0-0", (500, -1) sends "bytes=500-", and (0, -1) sends no
        // Range.
        if (from > 0 || to >= 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? to : ""));
        }
        return c;
    }

    /** Probe total length + ranges support. Returns {total, ranges?1:0}, total=-1 if unknown. */
    private static long[] probe(String url) {
        // (a) Ranged GET of byte 0: a 206 both proves range support and carries the total.
        try {
            // bytes=0-0 asks for one byte, enough to see 206 and Content-Range.
            HttpURLConnection c = open(url, 0, 0);
            int code = c.getResponseCode();
            if (code == 206) {
                String cr = c.getHeaderField("Content-Range");
                c.disconnect();
                if (cr != null && cr.contains("/")) {
                    // Example: "bytes 0-0/12345" gives 12345.
                    long n = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                    if (n > 0) return new long[]{n, 1};
                }
                // 206 without a usable total — fall through to (b)
            } else {
                c.disconnect();
                // These codes end the probe without a HEAD request.
                if (code == 401 || code == 403 || code == 404 || code == 410) {
                    return new long[]{-1, 0};
                }
            }
        } catch (Throwable ig) { }

        if (preByteExpired()) return new long[]{-1, 0};

        // (b) HEAD for Content-Length / Accept-Ranges.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(withRateBypass(url)).openConnection();
            c.setInstanceFollowRedirects(true); c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setRequestMethod("HEAD");
            c.setRequestProperty("User-Agent", UA);
            String ref = refererFor(url);
            if (ref != null) c.setRequestProperty("Referer", ref);
            String ck = cookieHeaderFor(url);
            if (ck != null) c.setRequestProperty("Cookie", ck);
            int code = c.getResponseCode();
            if (code < 200 || code >= 400) return new long[]{-1, 0};
            long total = c.getContentLengthLong();
            String ar = c.getHeaderField("Accept-Ranges");
            // A missing Accept-Ranges or "none" leaves ranges at 0 until the ranged GET below.
            long ranges = (ar != null && ar.contains("bytes")) ? 1 : 0;
            // (c) Content-Length but no Accept-Ranges: confirm range support with one ranged GET.
            if (total > 0 && ranges == 0 && !preByteExpired()) {
                try {
                    HttpURLConnection r = open(url, 0, 0);
                    if (r.getResponseCode() == 206) ranges = 1;
                    try { r.disconnect(); } catch (Throwable ig) { }
                } catch (Throwable ig) { /* probe failed → stay single-connection */ }
            }
            return new long[]{total, ranges};
        } catch (Throwable t) { return new long[]{-1, 0}; }
    }

    /** Appends ratebypass=yes to googlevideo videoplayback URLs that don't carry it yet. */
    private static String withRateBypass(String url) {
        if (url == null) return null;
        if (url.contains("googlevideo.com") && url.contains("videoplayback")
                && !url.contains("ratebypass")) {
            // Example: a URL with a query gets "&ratebypass=yes", and one without gets
            // "?ratebypass=yes".
            String sep = url.contains("?") ? "&" : "?";
            return url + sep + "ratebypass=yes";
        }
        return url;
    }

    /** Downloads url into out. Returns true only when the whole file is present.
     *  Falls back to the DNS rescue when the normal path failed without moving a byte. */
    public static boolean download(String url, File out, Listener listener) {
        // The deadline, like the counters and flags below, is static shared state, so only one
        // download() runs at a time.
        preByteDeadlineMs = System.currentTimeMillis() + PREBYTE_BUDGET_MS;
        transferredThisCall.set(0L);
        lastRescueInfo = null;
        boolean primary = false;
        try {
            primary = downloadInner(url, out, listener);
            if (!primary) {
                // The rescue runs only after the normal path failed, and maybeRescue also refuses
                // once any byte moved.
                boolean rescued = DnsRescue.maybeRescue(url, out, listener);
                if (rescued) return true;
            }
            return primary;
        } finally {
            // Reset to 0 so preByteExpired() is false outside a download() call.
            preByteDeadlineMs = 0L;
            lastTransferredBytes = transferredThisCall.get();
        }
    }

    private static boolean downloadInner(String url, File out, Listener listener) {
        // Per-call flags are cleared here, so a pause or cancel set before the call does not carry
        // into it.
        paused = false; cancelled = false; wasPaused = false; lastError = null;
        try {
            long[] p = probe(url);
            long total = p[0]; boolean ranges = p[1] == 1;
            // Fail fast when the known size can't fit in the usable space.
            try {
                File parent = out.getParentFile();
                long free = parent != null ? parent.getUsableSpace() : -1L;
                // Checked only when both values are known. Free space of -1 or an unknown total
                // skips the check. Bytes already in the file need no new space.
                long have = out.exists() ? out.length() : 0L;
                if (free >= 0 && total > 0 && free < total - have) {
                    lastError = "STORAGE";
                    return false;
                }
            } catch (Throwable ig) { }
            // The multi-part path needs a known total of at least 1,048,576 bytes and confirmed
            // range support. Everything else goes to a single connection.
            if (total >= 1048576 && ranges) {
                boolean ok = downloadMulti(url, out, total, listener);
                if (!ok) {
                    // Completed parts are kept on disk so a later run can resume them.
                    if (sidecarCompletedCount(out) > 0) {
                        if (lastError == null) lastError = "MULTI";
                        return false;
                    }
                    // Nothing worth keeping: clear the partial file and sidecars and
                    // retry on a single connection.
                    try { out.delete(); } catch (Throwable ig) { }
                    try { new File(out.getAbsolutePath() + ".parts").delete(); } catch (Throwable ig) { }
                    try { sidecarMetaFile(out).delete(); } catch (Throwable ig) { }
                    boolean single = downloadSingle(url, out, total, listener);
                    if (!single && lastError == null) lastError = "SINGLE";
                    return single;
                }
                return true;
            }
            boolean ok = downloadSingle(url, out, total, listener);
            // "PROBE" marks a failure where the size was never learned.
            if (!ok && lastError == null) lastError = (total <= 0) ? "PROBE" : "SINGLE";
            return ok;
        } catch (Throwable t) {
            if (lastError == null) lastError = "SINGLE:" + shortMsg(t);
            return false;
        }
    }

    /** Single connection with resume and retry. Resumes via Range from the current
     *  on-disk length; a 200 reply to a ranged request discards the partial file and
     *  restarts. Returns true only when at least total bytes are present. */
    private static boolean downloadSingle(String url, File out, long total, Listener listener) {
        // Completed multi-part data is on disk; don't overwrite it from here.
        if (sidecarCompletedCount(out) > 0) return false;
        // A meta file left by a multi-part run with no completed part marks a file pre-sized
        // with gaps, not a prefix to resume from, so it starts over.
        if (sidecarMetaFile(out).exists()) {
            try { out.delete(); } catch (Throwable ig) { }
            try { sidecarMetaFile(out).delete(); } catch (Throwable ig) { }
        }
        boostPriority();
        // Starts from the existing file length, so progress includes resumed bytes.
        AtomicLong done = new AtomicLong(out.exists() ? out.length() : 0);
        long startBytes = done.get();
        for (int attempt = 0; attempt <= 5; attempt++) {
            // Pre-byte budget spent and no byte moved → fail fast.
            if (preByteExpired() && done.get() <= startBytes) {
                lastError = "SINGLE:SocketTimeoutException: PREBYTE_TIMEOUT";
                return false;
            }
            // The resume point is re-read from disk on each attempt, so bytes from a failed
            // attempt are kept. Example: 4,000,000 bytes on disk sends "bytes=4000000-".
            long writeStart = out.exists() ? out.length() : 0;
            // An already complete file makes no request.
            if (total > 0 && writeStart >= total) return true;
            boolean ok;
            InputStream in = null;
            RandomAccessFile rf = null;
            HttpURLConnection c = null;
            try {
                c = open(url, writeStart, -1); // on-disk length drives the resume point
                int code = c.getResponseCode();
                // Any 200 or 206 proceeds. Other codes throw and use up an attempt.
                if ((code == 200 && writeStart > 0) || code == 200 || code == 206) {
                    // server ignored Range → restart from 0
                    if (code == 200 && writeStart > 0) { done.set(0); if (out.exists()) out.delete(); writeStart = 0; }
                } else { throw new IOException("HTTP " + code); }
                // Example: resuming at 4,000,000 with Content-Length 6,000,000 gives total
                // 10,000,000.
                if (total <= 0) { long len = c.getContentLengthLong(); if (len > 0) total = writeStart + len; }
                in = c.getInputStream();
                rf = new RandomAccessFile(out, "rw");
                rf.seek(writeStart);
                byte[] buf = new byte[bufferBytesFor(url)];
                int r; long last = System.currentTimeMillis(), lastBytes = done.get(), lastProgress = last;
                long lastReportAt = 0;
                long windowAt = System.currentTimeMillis(), windowBytes = 0;
                boolean wasPausedInLoop = false;
                while ((r = in.read(buf)) != -1) {
                    while (paused && !cancelled) {
                        wasPaused = true;
                        try { Thread.sleep(200); } catch (Throwable ig) { }
                        wasPausedInLoop = true;
                    }
                    if (cancelled) { wasPaused = false; return false; }
                    if (wasPausedInLoop) {
                        wasPausedInLoop = false;
                        windowAt = System.currentTimeMillis();
                        windowBytes = 0;
                    }
                    rf.write(buf, 0, r);
                    long d = done.addAndGet(r); transferredThisCall.addAndGet(r);
                    long now = System.currentTimeMillis();
                    windowBytes += r;
                    // Less than 64 KiB in a 45 s window counts as a stalled connection.
                    if (now - windowAt > 45000) {
                        // This runs only when a read returns. A connection that sends nothing at
                        // all is left to the 20 s read timeout.
                        if (windowBytes < 65536L) throw new IOException("STALL: single trickling");
                        windowAt = now; windowBytes = 0;
                    }
                    if (now - lastProgress > 0) lastProgress = now;
                    if (listener != null && now - lastReportAt >= 500) {
                        // Example: 1,000,000 bytes in 500 ms is 2,000,000 B/s.
                        long sp = (now - last) > 0 ? (d - lastBytes) * 1000 / (now - last) : 0;
                        report(listener, d, total, sp); lastBytes = d; last = now; lastReportAt = now;
                    }
                }
                if (listener != null) report(listener, done.get(), total, 0);
                boolean verified = true;
                // With no size known up front, a second probe is the only completeness check. If
                // that probe also finds no size, the file counts as complete.
                if (total <= 0) {
                    long recheck = -1;
                    try { recheck = probe(url)[0]; } catch (Throwable ig) { }
                    if (recheck > 0) {
                        total = recheck;
                        if (done.get() < recheck) throw new IOException("TRUNCATED");
                    }
                }
                // Enforce exact length when the total is known.
                if (total > 0 && done.get() < total) verified = false;
                ok = verified;
            } catch (Throwable t) {
                // Six attempts in all (0..5), sleeping 1 s to 5 s between them.
                if (attempt == 5) { lastError = "SINGLE:" + shortMsg(t); ok = false; }
                // Zero bytes moved and the pre-byte budget is spent → stop retrying.
                else if (preByteExpired() && done.get() <= startBytes) {
                    lastError = "SINGLE:SocketTimeoutException: PREBYTE_TIMEOUT";
                    ok = false;
                } else { try { Thread.sleep(1000L * (attempt + 1)); } catch (Throwable ig) { } continue; }
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ig) { }
                if (rf != null) try { rf.close(); } catch (Throwable ig) { }
                if (c != null) try { c.disconnect(); } catch (Throwable ig) { }
            }
            return ok;
        }
        return false;
    }

    /**
     * Static and volatile: another thread sets these to pause or cancel every running transfer.
     * Paused workers poll every 200 ms.
     */
    public static volatile boolean paused, wasPaused, cancelled;
    public static volatile String lastError;
    // Bytes moved by the last download() call (reset at entry, set at exit).
    public static volatile long lastTransferredBytes;
    // Outcome of the DNS rescue for the last download() call.
    public static volatile String lastRescueInfo = null;
    /**
     * Summed across all part and helper threads. maybeRescue reads it to see whether anything
     * moved.
     */
    private static final AtomicLong transferredThisCall = new AtomicLong(0);

    /** Shared split state of the multi-part download. All arrays sized N, index i. */
    static final class SplitCtl {
        final AtomicLong[] pos;              // next byte the owner of part i will write
        final AtomicLongArray limit;         // mutable inclusive end of the owner's range
        final AtomicIntegerArray splitStop;  // owner stopped at its split point
        final boolean[] splitDone;           // part already split once (no re-split)
        final AtomicIntegerArray helperDone; // helper finished the tail
        final boolean[] finalized;           // split part already recorded complete
        /**
         * Each limit starts at its part's inclusive end byte.
         */
        SplitCtl(int n, long[] starts, long[] ends) {
            pos = new AtomicLong[n];
            limit = new AtomicLongArray(n);
            splitStop = new AtomicIntegerArray(n);
            splitDone = new boolean[n];
            helperDone = new AtomicIntegerArray(n);
            finalized = new boolean[n];
            for (int i = 0; i < n; i++) { pos[i] = new AtomicLong(starts[i]); limit.set(i, ends[i]); }
        }
    }

    /** Byte counter state for the stall watchdog. */
    static class StallWatch {
        /**
         * Written only by the watchdog thread.
         */
        long lastMoveAt = System.currentTimeMillis();
        final AtomicLong baseline;

        StallWatch(long start) {
            baseline = new AtomicLong(start);
        }
    }

    /** Raise the calling worker's thread priority (best-effort). */
    private static void boostPriority() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND); } catch (Throwable ig) { }
    }

    /** Number of parts recorded complete in the .parts sidecar; 0 on any I/O problem. */
    private static int sidecarCompletedCount(File out) {
        try {
            File p = new File(out.getAbsolutePath() + ".parts");
            if (!p.exists()) return 0;
            String list = new String(Files.readAllBytes(p.toPath()), "UTF-8");
            int n = 0;
            for (String s : list.split(",")) {
                // Entries that are not numbers are skipped rather than fatal. Duplicates each
                // count.
                try { if (!s.trim().isEmpty()) { Integer.parseInt(s.trim()); n++; } } catch (Throwable ig) { }
            }
            return n;
        } catch (Throwable t) { return 0; }
    }

    // The .parts list is only valid for the URL and size it was built for. A sibling
    // .parts.meta records "total,urlHash"; on resume the list is accepted only if the
    // meta matches the current probe and URL.
    private static File sidecarMetaFile(File out) {
        return new File(out.getAbsolutePath() + ".parts.meta");
    }

    /** Non-crypto 64-bit FNV-1a fingerprint of the URL. */
    private static long urlFingerprint(String url) {
        // 64-bit FNV-1a offset basis. Each UTF-16 char is xored in whole and then multiplied by
        // the FNV prime.
        long h = 0xCBF29CE484222325L;
        if (url == null) return h;
        for (int i = 0; i < url.length(); i++) { h ^= url.charAt(i); h *= 0x100000001B3L; }
        return h;
    }

    /** Write meta for the current probe: "total,urlHash". Errors are ignored. */
    private static void writeSidecarMeta(File out, long total, String url) {
        try {
            Files.write(sidecarMetaFile(out).toPath(),
                    (total + "," + urlFingerprint(url)).getBytes("UTF-8"));
        } catch (Throwable ig) { }
    }

    /** True iff the existing .parts list was produced for this probe and URL. */
    private static boolean sidecarBelongsTo(File out, long total, String url) {
        try {
            // A missing output or a size mismatch means the list is stale.
            if (!out.exists() || out.length() != total) return false;
            File meta = sidecarMetaFile(out);
            if (!meta.exists()) return true; // .parts without meta: trust the matching length
            String s = new String(Files.readAllBytes(meta.toPath()), "UTF-8").trim();
            String[] f = s.split(",");
            // Meta without both fields counts as stale.
            if (f.length < 2) return false;
            long mTotal = Long.parseLong(f[0].trim());
            long mHash = Long.parseLong(f[1].trim());
            return mTotal == total && mHash == urlFingerprint(url);
        } catch (Throwable t) { return false; }
    }

    // ---- Multi path: N ranged parts; a monitor splits slow parts ----
    private static boolean downloadMulti(final String url, final File out, final long total,
                                         final Listener listener) {
        boostPriority();

        // ---- sidecar resume setup ----
        final File partsFile = new File(out.getAbsolutePath() + ".parts");
        final HashSet<Integer> completed = new HashSet<Integer>();
        try {
            if (partsFile.exists()) {
                String list = new String(Files.readAllBytes(partsFile.toPath()), "UTF-8");
                for (String s : list.split(",")) {
                    try { if (!s.trim().isEmpty()) completed.add(Integer.parseInt(s.trim())); } catch (Throwable ig) { }
                }
            }
        } catch (Throwable ig) { }
        // Resume only if the meta matches this probe and URL; otherwise discard
        // .parts, .parts.meta and the partial output and start fresh.
        if (!completed.isEmpty() && !sidecarBelongsTo(out, total, url)) {
            completed.clear();
            try { partsFile.delete(); } catch (Throwable ig) { }
            try { sidecarMetaFile(out).delete(); } catch (Throwable ig) { }
            try { out.delete(); } catch (Throwable ig) { }
        }
        // Written after the stale-list check, so the meta always describes the current total and
        // URL, fresh start included.
        writeSidecarMeta(out, total, url);
        // Pre-size the output. Only the length is set; gaps read as zeros until the
        // owning part writes them.
        try {
            RandomAccessFile pre = new RandomAccessFile(out, "rw");
            // sidecarBelongsTo later requires out.length() == total, so a resume depends on this
            // length having been set.
            pre.setLength(total);
            pre.close();
        } catch (Throwable ig) { }

        final int n = partCountFor(total, url != null && url.contains("googlevideo.com"));
        // Ceiling division, so n parts cover every byte and only the last one may be shorter.
        // Example: total 10,000,001 with n 8 gives partSize 1,250,001, and part 7 covers
        // 8,750,007..10,000,000.
        final long partSize = (total + n - 1) / n;
        final long[] starts = new long[n], ends = new long[n];
        for (int i = 0; i < n; i++) { starts[i] = i * partSize; ends[i] = Math.min(total - 1, starts[i] + partSize - 1); }

        final SplitCtl ctl = new SplitCtl(n, starts, ends);

        final AtomicLong done = new AtomicLong(0);
        for (int i = 0; i < n; i++) {
            // Parts already on disk count in full, so progress starts at the resumed amount.
            if (completed.contains(i)) done.addAndGet((ends[i] - i * partSize) + 1);
        }

        final List<Thread> workers = new ArrayList<Thread>();
        final List<Boolean> partOk = new ArrayList<Boolean>();
        // Resumed parts start as true in partOk and get no worker.
        for (int i = 0; i < n; i++) partOk.add(completed.contains(i));
        final HttpURLConnection[] activeConns = new HttpURLConnection[n];

        final boolean[] progressStop = new boolean[]{false};
        final Thread progressThread = new Thread(new Runnable() { @Override public void run() {
            progressLoop(progressStop, listener, done, total);
        } });
        progressThread.start();

        final boolean[] watchdogStop = new boolean[]{false};
        final StallWatch stallWatch = new StallWatch(done.get());
        final Thread watchdog = new Thread(new Runnable() { @Override public void run() {
            stallWatchdog(watchdogStop, done, stallWatch, activeConns);
        } });
        watchdog.start();

        final boolean[] monitorStop = new boolean[]{false};
        final Thread monitor = new Thread(new Runnable() { @Override public void run() {
            splitMonitor(n, starts, monitorStop, completed, ctl, ends, url, out, done, activeConns, partOk, partsFile);
        } });
        monitor.start();

        // Only fetch parts not already recorded complete.
        for (int i = 0; i < n; i++) {
            if (completed.contains(i)) continue;
            final int idx = i;
            final long start = starts[idx], end = ends[idx];
            final Thread t = new Thread(new Runnable() { @Override public void run() {
                runPartWorker(url, out, start, end, done, activeConns, idx, ctl, partOk, completed, partsFile);
            } });
            workers.add(t);
            t.start();
        }
        for (Thread t : workers) {
            try { t.join(); } catch (Throwable ig) { }
        }
        // The monitor is stopped only after every owner has returned, and it joins its helpers
        // before exiting. partOk is therefore final when it is read below.
        monitorStop[0] = true;
        try { monitor.join(); } catch (Throwable ig) { }
        progressStop[0] = true;
        watchdogStop[0] = true;
        try { progressThread.join(1000L); } catch (Throwable ig) { }
        try { watchdog.join(1000L); } catch (Throwable ig) { }

        boolean allDone = true;
        synchronized (partOk) {
            for (Boolean ok : partOk) {
                if (!ok) allDone = false;
            }
        }
        // Sidecars are removed only when every part succeeded. Otherwise they stay for a later
        // resume.
        if (allDone) {
            try { partsFile.delete(); } catch (Throwable ig) { }
            try { sidecarMetaFile(out).delete(); } catch (Throwable ig) { }
        }

        report(listener, done.get(), total, 0);
        // The length test is >= because the file was pre-sized to total.
        return allDone && out.exists() && out.length() >= total;
    }

    /** Reports aggregate progress every 500 ms until stopped. */
    private static void progressLoop(boolean[] stop, Listener listener, AtomicLong done, long total) {
        long lastAt = System.currentTimeMillis();
        long lastBytes = done.get();
        while (!stop[0]) {
            try { Thread.sleep(500L); } catch (Throwable ig) { }
            if (listener != null) {
                long cur = done.get();
                long now = System.currentTimeMillis();
                // Example: 3,000,000 bytes over 500 ms is 6,000,000 B/s.
                long speed = now > lastAt ? (cur - lastBytes) * 1000L / (now - lastAt) : 0L;
                report(listener, cur, total, speed < 0L ? 0L : speed);
                lastBytes = cur;
                lastAt = now;
            }
        }
    }

    /** Drops every active part connection when no byte has moved for 25 s, so the parts reconnect. */
    private static void stallWatchdog(boolean[] stop, AtomicLong done, StallWatch watch,
                                      HttpURLConnection[] activeConns) {
        while (!stop[0]) {
            try { Thread.sleep(10000L); } catch (Throwable ig) { }
            if (stop[0] || cancelled) return;
            long cur = done.get();
            long now = System.currentTimeMillis();
            // A pause or any movement resets the reference, so paused time never counts toward the
            // 25 s.
            if (paused || cur != watch.baseline.get()) {
                watch.baseline.set(cur);
                watch.lastMoveAt = now;
                continue;
            }
            // Checked every 10 s, so the drop comes at the first check at least 25 s after the
            // last move, up to about 35 s.
            if (now - watch.lastMoveAt >= 25000L) {
                for (HttpURLConnection c : activeConns) {
                    // Disconnecting makes the blocked read in downloadPart throw, and its retry
                    // loop reconnects from cur.
                    if (c != null) try { c.disconnect(); } catch (Throwable ig) { }
                }
                // Restarts the 25 s wait so reconnecting parts get time before the next drop.
                watch.lastMoveAt = System.currentTimeMillis();
            }
        }
    }

    /** Every 5 s, once half the parts are complete, splits a part that stayed below
     *  384 KiB/s with more than 4 MiB left for 15 s: the owner stops at the midpoint and
     *  a helper fetches the tail. */
    private static void splitMonitor(int n, long[] starts, boolean[] stop, Set<Integer> completed,
                                     SplitCtl ctl, long[] ends, String url, File out, AtomicLong done,
                                     HttpURLConnection[] activeConns, List<Boolean> partOk, File partsFile) {
        long[] lastPos = new long[n];
        long[] slowMs = new long[n];
        for (int i = 0; i < n; i++) lastPos[i] = starts[i];
        long lastTick = System.currentTimeMillis();
        List<Thread> helpers = new ArrayList<Thread>();
        while (!stop[0]) {
            try { Thread.sleep(5000L); } catch (Throwable ig) { }
            // cancelled also ends the loop, but the helpers already started are still joined
            // below.
            if (stop[0] || cancelled) break;
            if (paused) {
                // Paused time must not count as slow, so every counter restarts and the next tick
                // measures from here.
                for (int i = 0; i < n; i++) slowMs[i] = 0L;
                lastTick = System.currentTimeMillis();
                continue;
            }
            long now = System.currentTimeMillis();
            long dt = Math.max(1L, now - lastTick);
            int doneCount;
            synchronized (completed) { doneCount = completed.size(); }
            if (doneCount >= n) break;
            // Splitting starts only once at least half the parts are recorded, e.g. 4 of 8 or 3 of
            // 5.
            if (doneCount >= (n + 1) / 2) {
                for (int i = 0; i < n; i++) {
                    if (ctl.splitDone[i]) continue;
                    boolean isDone;
                    synchronized (completed) { isDone = completed.contains(i); }
                    if (isDone) {
                        slowMs[i] = 0L;
                        continue;
                    }
                    long p = ctl.pos[i].get();
                    long remaining = ends[i] - p;
                    // Bytes per second since the last tick. Example: 1 MiB in a 5,000 ms tick is
                    // 209,715 B/s, which is under 393,216 B/s (384 KiB/s), so the tick counts as
                    // slow.
                    long partSpeed = (p - lastPos[i]) * 1000L / dt;
                    lastPos[i] = p;
                    if (remaining > 4L * 1024 * 1024 && partSpeed < 384L * 1024) {
                        // Three slow 5 s ticks in a row reach 15 s. One fast tick, or 4 MiB or
                        // less left, resets the count.
                        slowMs[i] += dt;
                    } else {
                        slowMs[i] = 0L;
                    }
                    if (slowMs[i] >= 15000L) {
                        // The owner keeps everything up to and including mid, and the helper
                        // fetches mid+1..end. Example: pos 10,000,000 and end 20,000,000 give
                        // remaining 10,000,000 and mid 15,000,000, so the helper range is
                        // 15,000,001..20,000,000.
                        final long mid = p + remaining / 2L;
                        // The limit is published before the helper thread exists. The owner picks
                        // it up at its next limit check.
                        ctl.limit.set(i, mid);
                        // splitDone blocks a second split of the same part, so each part has at
                        // most one helper.
                        ctl.splitDone[i] = true;
                        slowMs[i] = 0L;
                        final long helperEnd = ends[i];
                        final int helperIdx = i;
                        Thread helper = new Thread(new Runnable() { @Override public void run() {
                            runSplitHelper(completed, helperIdx, url, out, mid, helperEnd, done, activeConns,
                                    ctl, partOk, partsFile);
                        } });
                        helpers.add(helper);
                        helper.start();
                        // The skipped part's position is still taken, so its next speed covers
                        // one tick only.
                        if (i + 1 < n) lastPos[i + 1] = ctl.pos[i + 1].get();
                        i++; // the next part is not examined this tick
                    }
                }
            }
            lastTick = now;
        }
        for (Thread h : helpers) {
            try { h.join(); } catch (Throwable ig) { }
        }
    }

    /** Fetches the tail (mid, end] of a split part and finalizes the part when the owner has stopped too. */
    private static void runSplitHelper(Set<Integer> completed, int idx, String url, File out, long mid, long end,
                                       AtomicLong done, HttpURLConnection[] activeConns, SplitCtl ctl,
                                       List<Boolean> partOk, File partsFile) {
        boostPriority();
        boolean skip;
        // Skips a part that is already recorded.
        synchronized (completed) { skip = completed.contains(idx); }
        // mid is the owner's last byte, so the helper starts at mid + 1 and shares the owner's
        // index.
        if (!skip && downloadPart(url, out, mid + 1, end, done, activeConns, idx, ctl, false)) {
            ctl.helperDone.set(idx, 1);
            tryFinalizeSplit(ctl, partOk, completed, partsFile, idx);
        }
    }

    /** Fetches part idx and records it in the .parts sidecar on success. */
    private static void runPartWorker(String url, File out, long start, long end, AtomicLong done,
                                      HttpURLConnection[] activeConns, int idx, SplitCtl ctl,
                                      List<Boolean> partOk, Set<Integer> completed, File partsFile) {
        boostPriority();
        boolean ok = downloadPart(url, out, start, end, done, activeConns, idx, ctl, true);
        // Owner stopped at a split point: the part completes only with its helper.
        if (ctl.splitStop.get(idx) != 0) {
            tryFinalizeSplit(ctl, partOk, completed, partsFile, idx);
            return;
        }
        synchronized (partOk) {
            partOk.set(idx, ok);
        }
        if (ok) {
            synchronized (completed) {
                completed.add(idx);
                try {
                    StringBuilder sb = new StringBuilder();
                    // The whole set is rewritten on each completion, so the file always holds the
                    // full list, e.g. "0,2,5", in HashSet order. A part is listed only after every
                    // byte of its range was written.
                    for (int k : completed) { if (sb.length() > 0) sb.append(","); sb.append(k); }
                    Files.write(partsFile.toPath(), sb.toString().getBytes("UTF-8"));
                } catch (Throwable ig) { }
            }
        }
    }

    /** Marks a split part complete once its owner stopped at the split point and its
     *  helper finished the tail; records it in the .parts sidecar exactly once. */
    private static void tryFinalizeSplit(SplitCtl ctl, List<Boolean> partOk, Set<Integer> completed,
                                         File partsFile, int idx) {
        // Both the owner (after setting splitStop) and the helper (after setting helperDone) call
        // this. Whichever arrives second sees both flags and records the part. finalized, checked
        // under the partOk lock, keeps it to a single record when both arrive together.
        synchronized (partOk) {
            if (ctl.finalized[idx]) return;
            if (ctl.splitStop.get(idx) != 0 && ctl.helperDone.get(idx) != 0) {
                ctl.finalized[idx] = true;
                partOk.set(idx, true);
                // Locks are always taken as partOk then completed, never the reverse.
                synchronized (completed) {
                    completed.add(idx);
                    try {
                        StringBuilder sb = new StringBuilder();
                        for (int k : completed) { if (sb.length() > 0) sb.append(","); sb.append(k); }
                        Files.write(partsFile.toPath(), sb.toString().getBytes("UTF-8"));
                    } catch (Throwable ig) { }
                }
            }
        }
    }

    // SocketTimeoutException, or a message mentioning STALL / timed out / timeout,
    // counts as a stall and gets the longer retry budget.
    private static boolean isStallFailure(Throwable t) {
        if (t instanceof SocketTimeoutException) return true;
        // String.valueOf turns a null message into "null", so contains() cannot throw.
        String m = String.valueOf(t.getMessage());
        return m.contains("STALL") || m.contains("timed out")
                || m.contains("timeout") || m.contains("Timeout");
    }

    /** Fetches [from..to] into out. Stall failures get up to 7 retries (1 s..8 s back-off),
     *  other failures up to 5 (1 s..5 s). An owner part (trackProgress) also stops at its
     *  live split limit and then reports success with splitStop set. */
    private static boolean downloadPart(String url, File out, long from, long to,
                                        AtomicLong done,
                                        HttpURLConnection[] activeConns,
                                        int partIndex,
                                        SplitCtl ctl, boolean trackProgress) {
        // A helper uses its owner's index, so both write pos[idx]. The monitor stops reading it
        // once the part is split.
        if (ctl != null) ctl.pos[partIndex].set(from);
        long cur = from;
        int stallAttempts = 0;
        int httpAttempts = 0;
        while (cur <= to) {
            InputStream in = null; HttpURLConnection c = null; RandomAccessFile rf = null;
            try {
                c = open(url, cur, to);
                // Registered so the stall watchdog can drop this connection.
                if (activeConns != null && partIndex >= 0 && partIndex < activeConns.length) activeConns[partIndex] = c;
                int code = c.getResponseCode();
                if (code != 206 && code != 200) throw new IOException("HTTP " + code);
                // The server ignored the range; this part can't be served.
                if (code == 200) return false;
                in = c.getInputStream(); rf = new RandomAccessFile(out, "rw"); rf.seek(cur);
                byte[] buf = new byte[bufferBytesFor(url)];
                long partWindow = System.currentTimeMillis(), partBytes = 0;
                while (true) {
                    // An owner (trackProgress) stops at the live split limit, not its original
                    // end. A helper always runs to its fixed end.
                    long liveEnd = (trackProgress && ctl != null) ? Math.min(to, ctl.limit.get(partIndex)) : to;
                    if (cur > liveEnd) break;
                    int r = in.read(buf);
                    if (r == -1) break;
                    boolean wasPausedInLoop = false;
                    while (paused && !cancelled) { wasPaused = true; try { Thread.sleep(200); } catch (Throwable ig) { } wasPausedInLoop = true; }
                    if (cancelled) { wasPaused = false; return false; }
                    if (wasPausedInLoop) { partWindow = System.currentTimeMillis(); partBytes = 0; }
                    // The split monitor may have lowered this part's limit during the blocking
                    // read, so the limit is read again here. Bytes past the new limit are dropped
                    // and left to the helper. Example: with limit 15,000,000 and cur 14,999,000, a
                    // 2048-byte read writes only 1,001 bytes.
                    liveEnd = (trackProgress && ctl != null) ? Math.min(to, ctl.limit.get(partIndex)) : to;
                    int toWrite = (int) Math.min(r, liveEnd - cur + 1);
                    if (toWrite <= 0) break;
                    rf.write(buf, 0, toWrite); cur += toWrite;
                    if (ctl != null) ctl.pos[partIndex].set(cur);
                    done.addAndGet(toWrite); transferredThisCall.addAndGet(toWrite);
                    partBytes += toWrite;
                    long now = System.currentTimeMillis();
                    if (now - partWindow > 45000) {
                        if (partBytes < 65536L) throw new IOException("STALL: part trickling");
                        partWindow = now; partBytes = 0;
                    }
                    if (cur > liveEnd) break;
                }
                // cur is one past the last byte written, so cur > to means the whole range is on
                // disk.
                if (cur > to) return true;
                // Stopped at the split point; the helper owns the rest of the range.
                if (trackProgress && ctl != null && ctl.limit.get(partIndex) < to
                        && cur > ctl.limit.get(partIndex)) {
                    ctl.splitStop.set(partIndex, 1);
                    return true;
                }
                // The body ended before to with no split in place. This returns false without
                // retrying, because the retry loop only runs on exceptions.
                return false;
            } catch (Throwable t) {
                // Pre-byte budget spent before this part wrote anything → give up.
                if (preByteExpired() && cur <= from) return false;
                // The retry counters cover the whole part and are not reset after progress. Stall
                // sleeps are 1 s times the try number, capped at 8 s, so 1 s to 7 s over seven
                // tries. Other failures sleep 1 s to 5 s over five tries.
                if (isStallFailure(t) && stallAttempts < 7) {
                    stallAttempts++;
                    try { Thread.sleep(Math.min(1000L * stallAttempts, 8000L)); } catch (Throwable ig) { }
                } else if (httpAttempts < 5) {
                    httpAttempts++;
                    try { Thread.sleep(1000L * httpAttempts); } catch (Throwable ig) { }
                } else {
                    lastError = "MULTI:" + shortMsg(t);
                    return false;
                }
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ig) { }
                if (rf != null) try { rf.close(); } catch (Throwable ig) { }
                if (c != null) try { c.disconnect(); } catch (Throwable ig) { }
                // Cleared only if the slot still holds this attempt's connection.
                if (activeConns != null && partIndex >= 0 && partIndex < activeConns.length
                        && activeConns[partIndex] == c) activeConns[partIndex] = null;
            }
        }
        return true;
    }

    /** Host part of a URL (no scheme, user info, port, path, query or fragment); null if none. */
    static String hostOf(String url) {
        if (url == null) return null;
        try {
            int p = url.indexOf("://");
            int s = p >= 0 ? p + 3 : 0;
            int e = url.length();
            for (int i = s; i < url.length(); i++) {
                char ch = url.charAt(i);
                // Stops at the first ':' so a port is excluded. User info before the last '@' is
                // dropped below.
                if (ch == '/' || ch == '?' || ch == '#' || ch == ':') { e = i; break; }
            }
            String h = url.substring(s, e);
            int at = h.lastIndexOf('@');
            if (at >= 0) h = h.substring(at + 1);
            return h.isEmpty() ? null : h;
        } catch (Throwable ig) { return null; }
    }

    /** Bounded one-line throwable text for lastError. */
    private static String shortMsg(Throwable t) {
        try {
            String s = t.getClass().getSimpleName() + ": " + t.getMessage();
            s = s.replace("\n", " ").replace("\r", " ");
            // Capped at 120 characters.
            return s.length() > 120 ? s.substring(0, 120) : s;
        } catch (Throwable ig) { return "UNKNOWN"; }
    }

    /** Safe listener callback — a listener throw never affects the transfer. */
    static void report(Listener listener, long done, long total, long speed) {
        if (listener == null) return;
        try { listener.onProgress(done, total, speed); } catch (Throwable ig) { }
    }

    /** Retries a download whose host the system resolver can't resolve: the host is
     *  looked up over DNS-over-HTTPS and the file is fetched over a TLS socket opened to
     *  the resolved address, with SNI and hostname verification against the real host. */
    static final class DnsRescue {
        private static final long DNS_CACHE_TTL_MS = 300_000L;
        // host → {ips, expiresAt, doh host used}
        private static final Map<String, Object[]> DNS_CACHE = new ConcurrentHashMap<>();
        private static final String[] DOH_HOSTS = {"dns.google", "cloudflare-dns.com", "8.8.8.8", "1.1.1.1"};
        private final String origUrl;
        private final File file;
        private final Listener listener;

        DnsRescue(String origUrl, File file, Listener listener) {
            this.origUrl = origUrl;
            this.file = file;
            this.listener = listener;
        }

        /** Runs the rescue only when nothing was transferred, no parts are on disk, the URL
         *  is https with a plain host name, and that host doesn't resolve normally. */
        static boolean maybeRescue(String url, File out, Listener listener) {
            try {
                if (url == null || out == null) {
                    lastRescueInfo = "gate:bad-args";
                    return false;
                }
                // Any byte moved means the host was reachable, so the partial file is left to the
                // normal path.
                if (transferredThisCall.get() != 0L) {
                    lastRescueInfo = "gate:bytes-moved";
                    return false;
                }
                if (sidecarCompletedCount(out) != 0) {
                    lastRescueInfo = "gate:sidecars-present";
                    return false;
                }
                if (!url.startsWith("https://")) {
                    lastRescueInfo = "gate:not-https";
                    return false;
                }
                String host = hostOf(url);
                if (host == null) {
                    lastRescueInfo = "gate:no-host";
                    return false;
                }
                // Only letters, digits, '.' and '-' pass, so IP literals and other names are
                // refused before any lookup.
                for (int i = 0; i < host.length(); i++) {
                    char ch = host.charAt(i);
                    if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')
                            && (ch < '0' || ch > '9') && ch != '.' && ch != '-') {
                        lastRescueInfo = "gate:bad-host";
                        return false;
                    }
                }
                boolean resolves = false;
                // A host the system resolver can resolve failed for another reason, so no rescue
                // is attempted.
                try { resolves = InetAddress.getByName(host) != null; } catch (Throwable ig) { }
                if (resolves) {
                    lastRescueInfo = "gate:host-resolves host=" + host;
                    return false;
                }
                return new DnsRescue(url, out, listener).run(host);
            } catch (Throwable t) {
                lastRescueInfo = "gate:ex-" + t.getClass().getSimpleName();
                return false;
            }
        }

        boolean run(String host) {
            boostPriority();
            String info = "rescue host=" + host;
            String[] dohUsed = new String[1];
            List<String> ips;
            try {
                ips = resolveHost(host, dohUsed);
            } catch (Throwable t) {
                ips = new ArrayList<>();
            }
            if (ips == null || ips.isEmpty()) {
                lastRescueInfo = info + " dns=no-records";
                lastError = "RESCUE:DNS no records for " + host;
                return false;
            }
            info = info + " doh=" + (dohUsed[0] == null ? "?" : dohUsed[0]) + " ips=" + ips.size();
            boolean ok;
            try {
                ok = transfer(ips);
            } catch (Throwable t) {
                lastRescueInfo = info + " result=ex-" + t.getClass().getSimpleName();
                return false;
            }
            lastRescueInfo = info + " result=" + (ok ? "ok" : "fail") + " bytes=" + transferredThisCall.get();
            return ok;
        }

        /** IPv4 addresses of host via DoH, following up to 3 CNAME hops; cached for 5 min. */
        @SuppressWarnings("unchecked")
        static List<String> resolveHost(String host, String[] dohOut) {
            try {
                Object[] cached = DNS_CACHE.get(host);
                // Entry layout is {ips, expiresAt, doh host}, with expiresAt set 300,000 ms after
                // the store.
                if (cached != null && (Long) cached[1] > System.currentTimeMillis()) {
                    if (dohOut != null) dohOut[0] = (String) cached[2];
                    return (List<String>) cached[0];
                }
            } catch (Throwable ig) { }
            List<String> ips = new ArrayList<>();
            String name = host;
            // hop 0..3 allows up to four queries: the name plus three CNAME targets. Only the
            // first CNAME in each response is followed.
            for (int hop = 0; hop <= 3 && name != null; hop++) {
                String[] used = new String[1];
                JsonObject resp = dohQuery(name, used);
                if (resp == null) break;
                if (dohOut != null && used[0] != null) dohOut[0] = used[0];
                JsonArray answers = null;
                try { answers = resp.getArray("Answer", null); } catch (Throwable ig) { }
                name = null;
                if (answers != null) {
                    for (int k = 0; k < answers.size(); k++) {
                        JsonObject answer = null;
                        try { answer = answers.getObject(k, null); } catch (Throwable ig) { }
                        if (answer == null) continue;
                        int type = -1;
                        String data = null;
                        try {
                            type = answer.getInt("type", -1);
                            data = answer.getString("data", null);
                        } catch (Throwable ig) { }
                        if (data == null) continue;
                        if (type == 1 && isIpv4(data) && !ips.contains(data)) {
                            ips.add(data);
                        } else if (type == 5 && name == null) {
                            // CNAME: follow it on the next hop
                            name = data.endsWith(".") ? data.substring(0, data.length() - 1) : data;
                        }
                    }
                }
                // Stops at the first response that yields any A record.
                if (!ips.isEmpty()) break;
            }
            if (!ips.isEmpty()) {
                try {
                    // The cache is keyed on the original host, not the CNAME target. Only
                    // non-empty results are cached, so a failed lookup is tried again next time.
                    DNS_CACHE.put(host, new Object[]{ips, System.currentTimeMillis() + DNS_CACHE_TTL_MS,
                            dohOut != null ? dohOut[0] : null});
                } catch (Throwable ig) { }
            }
            return ips;
        }

        /** A-record query against the DoH hosts in turn; first answer with Status 0 wins. */
        private static JsonObject dohQuery(String name, String[] used) {
            for (int i = 0; i < DOH_HOSTS.length; i++) {
                HttpURLConnection c = null;
                try {
                    // Indexes 0 and 2 use the /resolve path. Indexes 1 and 3 use /dns-query with
                    // the JSON Accept header set below.
                    String query = "https://" + DOH_HOSTS[i]
                            + (i != 0 && i != 2 ? "/dns-query?name=" : "/resolve?name=")
                            + URLEncoder.encode(name, "UTF-8") + "&type=A";
                    c = (HttpURLConnection) new URL(query).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.setRequestProperty("User-Agent", UA);
                    if (i == 1 || i == 3) c.setRequestProperty("Accept", "application/dns-json");
                    if (c.getResponseCode() != 200) {
                        c.disconnect();
                        continue;
                    }
                    // A body over 64 KiB comes back null and that host is skipped.
                    String body = readAll(c.getInputStream(), 65536);
                    c.disconnect();
                    if (body == null) continue;
                    JsonObject resp = JsonParser.object().from(body);
                    // Only Status 0 is accepted. Otherwise the next DoH host is tried.
                    if (resp != null && resp.getInt("Status", -1) == 0) {
                        if (used != null) used[0] = DOH_HOSTS[i];
                        return resp;
                    }
                } catch (Throwable t) {
                    if (c != null) try { c.disconnect(); } catch (Throwable ig) { }
                }
            }
            return null;
        }

        /** Whole stream as UTF-8, or null if it exceeds max bytes. */
        private static String readAll(InputStream in, int max) throws IOException {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int total = 0;
            while (true) {
                int r = in.read(buf);
                if (r == -1) return new String(bytes.toByteArray(), "UTF-8");
                total += r;
                // Checked before writing, so the buffer never holds more than max bytes.
                if (total > max) return null;
                bytes.write(buf, 0, r);
            }
        }

        private static boolean isIpv4(String s) {
            try {
                String[] parts = s.split("\\.");
                if (parts.length != 4) return false;
                for (String part : parts) {
                    if (part.length() == 0 || part.length() > 3) return false;
                    for (int i = 0; i < part.length(); i++) {
                        if (!Character.isDigit(part.charAt(i))) return false;
                    }
                    if (Integer.parseInt(part) > 255) return false;
                }
                return true;
            } catch (Throwable t) { return false; }
        }

        private static boolean isIpLiteral(String host) {
            // Any ':' is taken as an IPv6 literal.
            return host != null && (host.indexOf(':') >= 0 || isIpv4(host));
        }

        /** Fetches the file over TLS sockets to the given addresses, resuming from the
         *  on-disk length; follows up to 5 redirects and retries up to 5 times. */
        private boolean transfer(List<String> ips) {
            String url = this.origUrl;
            List<String> addrs = ips;
            int attempt = 0;
            int redirects = 0;
            long total = -1L;
            while (attempt <= 5) {
                if (cancelled) {
                    wasPaused = false;
                    return false;
                }
                SSLSocket socket = null;
                BufferedInputStream in = null;
                RandomAccessFile rf = null;
                try {
                    String host = hostOf(url);
                    if (host == null || addrs == null || addrs.isEmpty()) throw new IOException("DNS " + host);
                    // Attempts rotate through the addresses. Example: with 3 IPs, attempts 0,1,2,3
                    // use IP 0,1,2,0.
                    String ip = addrs.get(attempt % addrs.size());
                    socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), 443), 15000);
                    // The socket targets a bare IP, so SNI must carry the real host name.
                    if (!isIpLiteral(host)) {
                        SSLParameters params = socket.getSSLParameters();
                        params.setServerNames(Collections.singletonList(new SNIHostName(host)));
                        socket.setSSLParameters(params);
                    }
                    socket.setSoTimeout(20000);
                    socket.startHandshake();
                    // The socket was opened to a bare IP, so the certificate is matched against
                    // the real host name here.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                        throw new IOException("VERIFY hostname mismatch " + host);
                    }
                    // The resume point comes from the on-disk length on every attempt and every
                    // redirect.
                    long have = this.file.exists() ? this.file.length() : 0L;
                    OutputStream os = socket.getOutputStream();
                    os.write(buildRequest(url, host, have));
                    os.flush();
                    in = new BufferedInputStream(socket.getInputStream(), 65536);
                    int status = parseStatusCode(readLine(in));
                    Map<String, String> headers = readHeaders(in);
                    String location = headers.get("location");
                    if ((status == 301 || status == 302 || status == 303 || status == 307 || status == 308)
                            && location != null) {
                        // Redirects do not use up attempts. A sixth redirect throws, and that
                        // failure does use one.
                        if (++redirects > 5) throw new IOException("REDIRECTS>5");
                        // A relative Location resolves against the current URL.
                        String next = new URL(new URL(url), location).toString();
                        String nextHost = hostOf(next);
                        closeQuietly(in);
                        closeQuietly(socket);
                        // A same-host redirect keeps the current address list.
                        if (nextHost != null && !nextHost.equals(host)) {
                            List<String> nextIps = resolveHost(nextHost, new String[1]);
                            // If DoH has nothing for the new host, the system resolver is tried.
                            if (nextIps.isEmpty()) {
                                try {
                                    InetAddress resolved = InetAddress.getByName(nextHost);
                                    if (resolved != null) {
                                        nextIps = new ArrayList<>();
                                        try { nextIps.add(resolved.getHostAddress()); } catch (Throwable ig) { }
                                    }
                                } catch (Throwable ig) { }
                            }
                            if (nextIps.isEmpty()) throw new IOException("DNS " + nextHost);
                            addrs = nextIps;
                        }
                        url = next;
                        continue;
                    }
                    if (status == 200 && have > 0L) {
                        // server ignored Range → restart from 0
                        try { this.file.delete(); } catch (Throwable ig) { }
                        have = 0L;
                    } else if (status != 200 && status != 206) {
                        throw new IOException("HTTP " + status);
                    }
                    // total is learned once and kept across redirects and retries.
                    if (total <= 0L) {
                        long len = parseLong(headers.get("content-length"), -1L);
                        if (status == 206) {
                            // The Content-Range total is preferred. Example: "bytes
                            // 4000000-9999999/10000000" gives 10,000,000. Without it, total is
                            // have plus Content-Length.
                            long rangeTotal = parseContentRangeTotal(headers.get("content-range"));
                            if (rangeTotal > 0L) {
                                total = rangeTotal;
                            } else if (len > 0L) {
                                total = have + len;
                            }
                        } else if (len > 0L) {
                            total = len;
                        }
                    }
                    FramedInputStream body = new FramedInputStream(in, headers);
                    rf = new RandomAccessFile(this.file, "rw");
                    rf.seek(have);
                    AtomicLong done = new AtomicLong(have);
                    byte[] buf = new byte[bufferBytesFor(url)];
                    long windowAt = System.currentTimeMillis();
                    long speedAt = windowAt;
                    boolean wasPausedInLoop = false;
                    long speedBytes = 0L;
                    long windowBytes = 0L;
                    long lastReportAt = 0L;
                    while (true) {
                        int r = body.read(buf);
                        if (r == -1) {
                            report(this.listener, done.get(), total, 0L);
                            // With an unknown total, reaching the end of the body counts as
                            // complete.
                            boolean complete = !(total > 0L && done.get() < total);
                            if (!complete) lastError = "RESCUE:TRUNCATED " + done.get() + "/" + total;
                            return complete;
                        }
                        while (paused && !cancelled) {
                            wasPaused = true;
                            try { Thread.sleep(200L); } catch (Throwable ig) { }
                            wasPausedInLoop = true;
                        }
                        if (cancelled) {
                            wasPaused = false;
                            return false;
                        }
                        if (wasPausedInLoop) {
                            windowAt = System.currentTimeMillis();
                            wasPausedInLoop = false;
                            windowBytes = 0L;
                        }
                        rf.write(buf, 0, r);
                        long now = System.currentTimeMillis();
                        long d = done.addAndGet(r);
                        transferredThisCall.addAndGet(r);
                        speedBytes += r;
                        windowBytes += r;
                        if (now - windowAt > 45000L) {
                            if (windowBytes < 65536L) throw new IOException("STALL: single trickling");
                            windowAt = now;
                            windowBytes = 0L;
                        }
                        if (this.listener != null && now - lastReportAt >= 500L) {
                            long dt = now - speedAt;
                            long speed = dt > 0L ? speedBytes * 1000L / dt : 0L;
                            report(this.listener, d, total, speed);
                            speedBytes = 0L;
                            speedAt = now;
                            lastReportAt = now;
                        }
                    }
                } catch (Throwable t) {
                    if (cancelled) {
                        wasPaused = false;
                        return false;
                    }
                    if (attempt == 5) {
                        lastError = "RESCUE:" + shortMsg(t);
                        return false;
                    }
                    attempt++;
                    try { Thread.sleep(attempt * 1000L); } catch (Throwable ig) { }
                } finally {
                    closeQuietly(rf);
                    closeQuietly(in);
                    closeQuietly(socket);
                }
            }
            lastError = "RESCUE:exhausted";
            return false;
        }

        private byte[] buildRequest(String url, String host, long from) throws IOException {
            // getFile keeps the query string, which the request target needs.
            String path = new URL(url).getFile();
            String target = path == null || path.length() == 0 ? "/" : path;
            StringBuilder sb = new StringBuilder("GET ");
            sb.append(target);
            sb.append(" HTTP/1.1\r\nHost: ");
            sb.append(host);
            // Connection: close lets the server end an unframed body by closing the socket.
            sb.append("\r\nUser-Agent: " + UA + "\r\nAccept: */*\r\nAccept-Encoding: identity\r\nConnection: close\r\n");
            String ref = refererFor(url);
            if (ref != null) {
                sb.append("Referer: ").append(ref).append("\r\n");
            }
            String ck = cookieHeaderFor(url);
            if (ck != null) {
                sb.append("Cookie: ").append(ck).append("\r\n");
            }
            // Only open-ended ranges are sent.
            if (from > 0L) {
                sb.append("Range: bytes=").append(from).append("-\r\n");
            }
            return sb.append("\r\n").toString().getBytes("UTF-8");
        }

        /** One line without CR/LF (capped a little over 8 KiB); null at EOF with nothing read. */
        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            boolean any = false;
            int ch;
            while ((ch = in.read()) != -1) {
                any = true;
                if (ch == '\n') break;
                if (ch != '\r') sb.append((char) ch);
                // Returns after 8,193 characters and leaves the rest of the line unread.
                if (sb.length() > 8192) break;
            }
            // Null only at EOF with nothing read. A bare CRLF returns "".
            if (!any && sb.length() == 0) return null;
            return sb.toString();
        }

        /** Header lines up to the blank line; names lower-cased, first occurrence wins. */
        private static Map<String, String> readHeaders(InputStream in) throws IOException {
            Map<String, String> headers = new HashMap<>();
            while (true) {
                String line = readLine(in);
                // A blank line or EOF ends the header block.
                if (line == null || line.length() <= 0) return headers;
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                    if (!headers.containsKey(name)) {
                        headers.put(name, line.substring(colon + 1).trim());
                    }
                }
            }
        }

        private static int parseStatusCode(String line) throws IOException {
            if (line == null) throw new IOException("EOF before status line");
            int sp = line.indexOf(' ');
            if (sp < 0) throw new IOException("BAD status line");
            int start = sp + 1;
            int sp2 = line.indexOf(' ', start);
            // Example: "HTTP/1.1 206 Partial Content" gives "206". A status line with no reason
            // phrase also parses.
            String code = sp2 > sp ? line.substring(start, sp2) : line.substring(start);
            try {
                return Integer.parseInt(code.trim());
            } catch (Throwable t) {
                throw new IOException("BAD status code");
            }
        }

        private static long parseLong(String s, long fallback) {
            if (s == null) return fallback;
            try {
                return Long.parseLong(s.trim());
            } catch (Throwable t) {
                return fallback;
            }
        }

        /** Total from a "bytes a-b/total" Content-Range value, or -1. */
        private static long parseContentRangeTotal(String s) {
            if (s == null) return -1L;
            int slash = s.lastIndexOf('/');
            if (slash < 0) return -1L;
            return parseLong(s.substring(slash + 1), -1L);
        }

        private static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try { closeable.close(); } catch (Throwable ig) { }
            }
        }

        /** Response body framed by chunked transfer encoding or Content-Length
         *  (unbounded when neither is present). */
        private static final class FramedInputStream extends InputStream {
            private long chunkLeft;
            private boolean done;
            private final InputStream in;
            private final boolean chunked;
            private long remaining;

            FramedInputStream(InputStream in, Map<String, String> headers) {
                // -1 means a chunk-size line must be read next.
                chunkLeft = -1L;
                done = false;
                this.in = in;
                String te = headers.get("transfer-encoding");
                String cl = headers.get("content-length");
                if (te != null && te.toLowerCase(Locale.US).contains("chunked")) {
                    chunked = true;
                    remaining = -1L;
                } else {
                    chunked = false;
                    // With neither framing, remaining is -1 and the body runs until the socket
                    // closes.
                    remaining = cl != null ? DnsRescue.parseLong(cl, -1L) : -1L;
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masked to 0..255 so a 0xFF byte is not mistaken for -1.
                return read(one, 0, 1) != -1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (done) return -1;
                if (chunked) return readChunked(b, off, len);
                if (remaining == 0L) {
                    done = true;
                    return -1;
                }
                // Example: with remaining 100 and len 8192, at most 100 bytes are read.
                int toRead = remaining > 0L && len > remaining ? (int) remaining : len;
                int r = in.read(b, off, toRead);
                if (r == -1) {
                    done = true;
                    return -1;
                }
                if (remaining > 0L) remaining -= r;
                return r;
            }

            private int readChunked(byte[] b, int off, int len) throws IOException {
                if (done) return -1;
                // chunkLeft 0 means a chunk was fully read and its trailing CRLF is still unread.
                if (chunkLeft == 0L) {
                    // skip the CRLF that ends the previous chunk
                    int ch;
                    do {
                        ch = in.read();
                    } while (ch != -1 && ch != '\n');
                    chunkLeft = -1L;
                }
                if (chunkLeft < 0L) {
                    String line = DnsRescue.readLine(in);
                    if (line == null) {
                        done = true;
                        return -1;
                    }
                    int semi = line.indexOf(';');
                    // Extensions after ';' are ignored. Example: "1a2b;x" is a 6,699-byte chunk.
                    String hex = (semi >= 0 ? line.substring(0, semi) : line).trim();
                    long size;
                    try {
                        size = Long.parseLong(hex, 16);
                    } catch (Throwable t) {
                        throw new IOException("BAD chunk size");
                    }
                    if (size == 0L) {
                        // last chunk: consume trailers up to the blank line
                        String trailer;
                        do {
                            trailer = DnsRescue.readLine(in);
                        } while (trailer != null && trailer.length() > 0);
                        done = true;
                        return -1;
                    }
                    chunkLeft = size;
                }
                // A single read never crosses a chunk boundary.
                int toRead = (int) Math.min(len, chunkLeft);
                int r = in.read(b, off, toRead);
                if (r == -1) {
                    done = true;
                    return -1;
                }
                chunkLeft -= r;
                return r;
            }
        }
    }
}
