package com.ixdelio.ytdownloader;

import android.util.Log;

/**
 * Diagnostic log of the extraction steps, the extraction sibling of DownloadReport. It has no
 * Context, so its lines go to the system log; it is called from worker threads and never throws.
 */
public final class ExtractionReport {

    private static final String TAG = "ExtractionReport";

    private ExtractionReport() { }

    public static void log(String msg) {
        if (msg == null) return;
        try { Log.i(TAG, msg); } catch (Throwable ignored) { }
    }
}
