/*
 * Records uncaught exceptions in a text file in the app's private files directory, so a later
 * launch can check for it, read it, share it or delete it. install wraps the existing default
 * uncaught-exception handler. On a crash, reportAndDelegate writes the report and then passes the
 * exception to that earlier handler; it ends the process itself only when there was no earlier
 * handler or that handler threw. setContext keeps a small, bounded set of key/value lines, shared
 * under a lock, and each report includes them. The other static methods all find the same file
 * through reportFile.
 */
package com.ixdelio.ytdownloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CrashReporter {

    private static final String FILE_NAME = "crash_report.txt";
    private static final int MAX_CHARS = 64 * 1024;
    /**
     * Insertion order matters here: the oldest key is the one dropped when the map is full, and
     * the report lists keys in the order they were first set.
     */
    private static final Map<String, String> context = new LinkedHashMap<String, String>();
    private static final int MAX_CONTEXT = 24;
    private static volatile boolean installed = false;

    private CrashReporter() { }

    /**
     * The flag is set before the handler is swapped, so a second call returns at once. It is
     * cleared again if installing the handler throws, which lets a later call retry. The handler
     * captures the application context rather than the caller's context.
     */
    public static synchronized void install(final Context ctx) {
        if (installed) return;
        installed = true;
        final Context appCtx = (ctx != null) ? ctx.getApplicationContext() : null;
        try {
            // Read before it is replaced, so the crash can still be passed on to it afterwards.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    reportAndDelegate(appCtx, previous, t, e);
                }
            });
        } catch (Throwable ignored) {
            installed = false;
        }
    }

    /**
     * Each step has its own guard, so a failure while writing the report never stops the exception
     * from being delegated. If the previous handler returns normally, nothing more happens here.
     */
    static void reportAndDelegate(Context appCtx,
                                  Thread.UncaughtExceptionHandler previous,
                                  Thread t, Throwable e) {
        try {
            writeReport(appCtx, t, e);
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            try {
                previous.uncaughtException(t, e);
                return;
            } catch (Throwable ignored) {
            }
        }
        // Reached only when there is no previous handler or it threw. The process is killed, with
        // System.exit as the fallback.
        try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable ignored) { }
        try { System.exit(10); } catch (Throwable ignored) { }
    }

    /**
     * Null keys are ignored, null values are stored as empty, and values are cut to 200
     * characters. Setting an existing key overwrites it and keeps its position. A new key on a
     * full map evicts the oldest: for example, the 25th distinct key removes the first one set.
     */
    public static void setContext(String key, String value) {
        if (key == null) return;
        if (value == null) value = "";
        try {
            if (value.length() > 200) value = value.substring(0, 200);
            synchronized (context) {
                if (context.size() >= MAX_CONTEXT && !context.containsKey(key)) {
                    String firstKey = context.keySet().iterator().next();
                    context.remove(firstKey);
                }
                context.put(key, value);
            }
        } catch (Throwable ignored) { }
    }

    public static File reportFile(Context ctx) {
        if (ctx == null) return null;
        try { return new File(ctx.getFilesDir(), FILE_NAME); } catch (Throwable t) { return null; }
    }

    public static boolean hasReport(Context ctx) {
        try {
            File f = reportFile(ctx);
            return f != null && f.exists() && f.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads at most MAX_CHARS bytes from the start of the file and decodes them as UTF-8. Returns
     * null for a missing, empty or unreadable file, and for a null context.
     */
    public static String readReport(Context ctx) {
        try {
            File f = reportFile(ctx);
            if (f == null || !f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[(int) Math.min(f.length(), MAX_CHARS)];
                int n = in.read(buf);
                if (n <= 0) return null;
                return new String(buf, 0, n, "UTF-8");
            } finally {
                try { in.close(); } catch (Throwable ignored) { }
            }
        } catch (Throwable t) {
            return null;
        }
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
            send.putExtra(Intent.EXTRA_SUBJECT, "Snaply crash report");
            send.putExtra(Intent.EXTRA_TEXT, text);
            ctx.startActivity(Intent.createChooser(send, "Share crash report"));
        } catch (Throwable ignored) { }
    }

    /**
     * Builds the whole report in memory and overwrites the file in one write, so only the latest
     * crash is kept. The header and the context lines each have their own guard, so a failure in
     * one still leaves the rest in the file.
     */
    private static void writeReport(Context ctx, Thread t, Throwable e) {
        if (ctx == null) return;
        try {
            StringBuilder sb = new StringBuilder(8 * 1024);
            try {
                String ver = "?"; int code = 0;
                try {
                    PackageInfo pi = ctx.getPackageManager()
                            .getPackageInfo(ctx.getPackageName(), 0);
                    ver = (pi.versionName != null) ? pi.versionName : "?";
                    code = pi.versionCode;
                } catch (Throwable ignored) { }
                sb.append("Snaply crash report\n");
                sb.append("App: ").append(ver).append(" (").append(code).append(")\n");
                sb.append("Android: ").append(Build.VERSION.RELEASE)
                        .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
                sb.append("Device: ").append(Build.MANUFACTURER)
                        .append(' ').append(Build.MODEL).append('\n');
                sb.append("Time: ").append(new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
                sb.append("Thread: ").append((t != null) ? t.getName() : "?").append('\n');
            } catch (Throwable ignored) { }

            try {
                synchronized (context) {
                    for (Map.Entry<String, String> en : context.entrySet()) {
                        sb.append(en.getKey()).append(": ").append(en.getValue()).append('\n');
                    }
                }
            } catch (Throwable ignored) { }

            sb.append("----\n");

            Throwable cur = e;
            while (cur != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    // printStackTrace already writes every cause, each under "Caused by:".
                    cur.printStackTrace(pw);
                    pw.flush();
                    sb.append(sw.toString());
                    cur = null;
                } catch (Throwable ignored) {
                }
            }

            // The cap is applied in characters before encoding, and a marker is added to show the
            // cut.
            String out = sb.toString();
            if (out.length() > MAX_CHARS) {
                out = out.substring(0, MAX_CHARS) + "\n…[truncated]";
            }
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            FileOutputStream fos = new FileOutputStream(f, false);
            try {
                fos.write(out.getBytes("UTF-8"));
            } finally {
                try { fos.close(); } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) {
        }
    }
}
