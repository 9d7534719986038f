package com.ixdelio.ytdownloader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app language saved in prefs vd_lang ("lang", a language tag) to a context's
 * resources, and pumps both download queues. Every failure is swallowed.
 */
public final class LocaleHelper {

    private LocaleHelper() { }

    public static void apply(Context ctx) {
        try {
            String tag = ctx.getSharedPreferences("vd_lang", Context.MODE_PRIVATE).getString("lang", "");
            // No saved language: the device default stays.
            if (tag == null || tag.isEmpty()) return;
            Locale locale = Locale.forLanguageTag(tag);
            Resources res = ctx.getResources();
            Configuration conf = new Configuration(res.getConfiguration());
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Throwable ignored) { }
    }

    /**
     * Each service gets its own try, so a failure starting one still lets the other be pumped.
     */
    public static void pumpDownloads(Context ctx) {
        try {
            Intent i = new Intent(ctx, DownloadProgressService.class); i.putExtra("pump", true); ctx.startService(i);
        } catch (Throwable ignored) { }
        try {
            Intent i = new Intent(ctx, MergeDownloadService.class); i.putExtra("pump", true); ctx.startService(i);
        } catch (Throwable ignored) { }
    }
}
