/*
 * Keeps an append-only text log of download activity in the app's private files directory. header
 * writes a one-time block with app, device, cookie-handler and time details, and log adds
 * timestamped lines. Both go through append, which holds LOCK while it trims an oversized file
 * with trimLocked and then appends. cookieCount and hostOf describe the process-wide CookieHandler
 * for a video URL. readReport returns the newest part of the file; hasProblem searches it for
 * failure markers and shareReport sends it through the system chooser.
 */
package com.ixdelio.ytdownloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DownloadReport {

    private static final String FILE_NAME = "download_report.txt";
    private static final long MAX_BYTES = 256 * 1024;
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK and set before the header is written, so a header that fails to write is not
     * tried again in this process.
     */
    private static boolean headerWritten;

    private DownloadReport() { }

    public static void header(Context ctx) {
        if (ctx == null) return;
        synchronized (LOCK) {
            if (headerWritten) return;
            headerWritten = true;
        }
        try {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("====\n");
            sb.append("Snaply download report\n");
            String ver = "?"; int code = 0;
            try {
                PackageInfo pi = ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0);
                ver = (pi.versionName != null) ? pi.versionName : "?";
                code = pi.versionCode;
            } catch (Throwable ignored) { }
            sb.append("App: ").append(ver).append(" (").append(code).append(")\n");
            try {
                sb.append("Device: ").append(Build.MANUFACTURER)
                        .append(' ').append(Build.MODEL).append('\n');
            } catch (Throwable ignored) { }
            try {
                sb.append("Android: ").append(Build.VERSION.RELEASE)
                        .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
            } catch (Throwable ignored) { }
            sb.append("CookieHandler: ").append(handlerState()).append('\n');
            sb.append("Time: ").append(timestamp()).append('\n');
            sb.append("====\n");
            append(ctx, sb.toString());
        } catch (Throwable ignored) { }
    }

    public static void log(Context ctx, String msg) {
        if (ctx == null || msg == null) return;
        try { append(ctx, "[" + timestamp() + "] " + msg + '\n'); }
        catch (Throwable ignored) { }
    }

    public static String handlerState() {
        try {
            CookieHandler h = CookieHandler.getDefault();
            if (h == null) return "none";
            return h.getClass().getName() + " isCookieManager=" + (h instanceof CookieManager);
        } catch (Throwable t) {
            return "error:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Returns -1 when the default handler is not a CookieManager, the URL is null or the store is
     * missing. Returns -2 when hostOf gives no usable host or the lookup throws. Otherwise returns
     * the number of cookies the store holds for https on that host's root path.
     */
    public static int cookieCount(String videoUrl) {
        CookieStore store;
        try {
            CookieHandler h = CookieHandler.getDefault();
            if (!(h instanceof CookieManager) || videoUrl == null) return -1;
            store = ((CookieManager) h).getCookieStore();
            if (store == null) return -1;
        } catch (Throwable t) {
            return -1;
        }
        try {
            String host = hostOf(videoUrl);
            if (host == null || "none".equals(host) || "?".equals(host)) return -2;
            List<HttpCookie> list = store.get(new URI("https://" + host + "/"));
            return (list == null) ? 0 : list.size();
        } catch (Throwable t) {
            return -2;
        }
    }

    public static String hostOf(String url) {
        if (url == null || url.isEmpty()) return "none";
        try {
            int start = url.indexOf("://");
            start = (start >= 0) ? start + 3 : 0;
            int end = url.length();
            for (int i = start; i < url.length(); i++) {
                char c = url.charAt(i);
                if (c == '/' || c == '?' || c == '#' || c == ':') { end = i; break; }
            }
            String host = url.substring(start, end);
            int at = host.lastIndexOf('@');
            if (at >= 0) host = host.substring(at + 1);
            return host.isEmpty() ? "?" : host;
        } catch (Throwable t) {
            return "?";
        }
    }

    private static String timestamp() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date());
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Trimming and appending both happen under LOCK, so one writer cannot trim while another
     * appends. Trimming runs only once the file is already over MAX_BYTES, so the file can exceed
     * the cap by one write before the next call cuts it back.
     */
    private static void append(Context ctx, String text) {
        try {
            synchronized (LOCK) {
                File f = reportFile(ctx);
                if (f == null) return;
                if (f.exists() && f.length() > MAX_BYTES) {
                    trimLocked(f);
                }
                FileOutputStream fos = new FileOutputStream(f, true);
                try { fos.write(text.getBytes("UTF-8")); }
                finally { try { fos.close(); } catch (Throwable ignored) { } }
            }
        } catch (Throwable ignored) { }
    }

    // Keeps the newest half of the file, starting after the first line break in it.
    private static void trimLocked(File f) {
        RandomAccessFile raf = null;
        try {
            long len = f.length();
            // Half of MAX_BYTES, which is 128 KB. For a 300 KB file, reading starts at byte 307200
            // - 131072 = 176128, and every byte before that is dropped.
            long keep = MAX_BYTES / 2;
            if (len <= keep) return;
            raf = new RandomAccessFile(f, "r");
            raf.seek(len - keep);
            byte[] tail = new byte[(int) keep];
            raf.readFully(tail);
            raf.close(); raf = null;
            // The tail usually starts mid-line, so the bytes up to and including the first newline
            // are skipped. If the tail has no newline, all of it is kept.
            int from = 0;
            for (int i = 0; i < tail.length; i++) {
                if (tail[i] == '\n') { from = i + 1; break; }
            }
            // Rewrites the file from scratch: a marker line first, then the kept tail.
            FileOutputStream fos = new FileOutputStream(f, false);
            try {
                String head = "---- [older lines dropped to keep the report under "
                        + (MAX_BYTES / 1024) + " KB] ----\n";
                fos.write(head.getBytes("UTF-8"));
                fos.write(tail, from, tail.length - from);
            } finally { try { fos.close(); } catch (Throwable ignored) { } }
        } catch (Throwable ignored) {
        } finally {
            if (raf != null) try { raf.close(); } catch (Throwable ignored) { }
        }
    }

    public static File reportFile(Context ctx) {
        if (ctx == null) return null;
        try { return new File(ctx.getFilesDir(), FILE_NAME); } catch (Throwable t) { return null; }
    }

    public static boolean hasReport(Context ctx) {
        try {
            File f = reportFile(ctx);
            return f != null && f.exists() && f.length() > 0;
        } catch (Throwable t) { return false; }
    }

    /**
     * Scans only the text readReport returns, so markers in lines already trimmed away no longer
     * count.
     */
    public static boolean hasProblem(Context ctx) {
        try {
            String text = readReport(ctx);
            if (text == null) return false;
            return text.contains("outcome=failed")
                    || text.contains("save-failed")
                    || text.contains("runJob-escaped");
        } catch (Throwable t) { return false; }
    }

    public static String readReport(Context ctx) {
        try {
            File f = reportFile(ctx);
            if (f == null || !f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            try {
                long len = f.length();
                // Skips ahead to read only the last MAX_BYTES bytes. The loop is needed because a
                // single read may return fewer bytes than requested.
                int max = (int) Math.min(len, MAX_BYTES);
                if (len > max) {
                    try { in.skip(len - max); } catch (Throwable ignored) { }
                }
                byte[] buf = new byte[max];
                int off = 0;
                while (off < max) {
                    int n = in.read(buf, off, max - off);
                    if (n < 0) break;
                    off += n;
                }
                if (off <= 0) return null;
                return new String(buf, 0, off, "UTF-8");
            } finally { try { in.close(); } catch (Throwable ignored) { } }
        } catch (Throwable t) { return null; }
    }

    public static void deleteReport(Context ctx) {
        try {
            File f = reportFile(ctx);
            if (f != null) f.delete();
        } catch (Throwable ignored) { }
    }

    public static void shareReport(Context ctx) {
        try {
            String text = readReport(ctx);
            if (text == null || text.isEmpty()) return;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "Snaply download report");
            send.putExtra(Intent.EXTRA_TEXT, text);
            ctx.startActivity(Intent.createChooser(send, "Share download report"));
        } catch (Throwable ignored) { }
    }
}
