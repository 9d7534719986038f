/*
 * Handles two broadcasts: the boot broadcast and the repeating update alarm. On boot it re-arms
 * the alarm and starts both download services, then returns. Any other broadcast runs the update
 * check on a worker thread and uses goAsync so the broadcast stays open until that thread ends.
 * The check reads a version manifest and compares its versionCode with the installed one. It then
 * stores or clears an "update available" flag in preferences and posts a notification at most once
 * per remote version.
 */
package com.ixdelio.ytdownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateCheckReceiver extends BroadcastReceiver {

    @Override public void onReceive(final Context context, Intent intent) {
        try {
            // On boot: re-arm the update alarm and restart both background-download services.
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                UpdateScheduler.schedule(context); // re-arm the 6h alarm after a reboot
                context.startForegroundService(new Intent(context, DownloadProgressService.class));
                context.startForegroundService(new Intent(context, MergeDownloadService.class));
                return;
            }
        } catch (Throwable ignored) { return; }

        // Every path after this point calls finish exactly once: the worker calls it after the
        // check, or the catch below calls it if the thread cannot start.
        final android.content.BroadcastReceiver.PendingResult pr = goAsync();
        final Context appCtx = context.getApplicationContext();
        try {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    // Any failure in the check, such as a timeout or a bad response, is swallowed
                    // so that finish below still runs.
                    com.ixdelio.ytdownloader.UpdateCheckReceiver.checkAndNotify(appCtx);
                } catch (Throwable ignored) {}
                try { pr.finish(); } catch (Throwable ignored) {}
            }}).start();
        } catch (Throwable ignored) {
            try { pr.finish(); } catch (Throwable ignored2) {}
        }
    }

    private static void checkAndNotify(Context context) throws Exception {
        com.ixdelio.ytdownloader.LocaleHelper.apply(context);

        // Fetch the version manifest and pull versionCode and the "notify" flag out of the
        // body without a JSON parser.
        java.net.HttpURLConnection conn =
            (java.net.HttpURLConnection) new java.net.URL(com.ixdelio.ytdownloader.UpdateConfig.UPDATE_URL).openConnection();
        // A connection that stalls past either 15-second limit throws, which ends the check with
        // no change to preferences.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        // The stream is closed and the connection let go however the read ends.
        try (java.io.InputStream is = conn.getInputStream()) {
            byte[] buf = new byte[4096]; int r;
            while ((r = is.read(buf)) != -1) bos.write(buf, 0, r);
        } finally {
            conn.disconnect();
        }
        String body = bos.toString("UTF-8");

        // parseInt gives 0 when the key is missing or the value is not a number, so such a
        // manifest stops the check here.
        int remote = parseInt(body, "versionCode");
        if (remote <= 0) return;

        // If the package lookup fails, local stays 0, and any positive remote version then counts
        // as newer.
        int local = 0;
        try { android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) local = (int) pi.getLongVersionCode(); else local = pi.versionCode;
        } catch (Throwable ignored) {}

        // Only the two exact spellings "notify":false and "notify" : false are recognised.
        boolean notifySuppressed = body.contains("\"notify\":false") || body.contains("\"notify\" : false");

        android.content.SharedPreferences prefs = context.getSharedPreferences("snaply_updates", android.content.Context.MODE_PRIVATE);

        if (notifySuppressed) {
            // Notifications are switched off for this release: clear the stored update flag and stop.
            prefs.edit().remove("update_available_version").apply();
            return;
        }

        // The flag follows the latest check: it is stored when the remote version is newer and
        // cleared when it is not.
        if (remote > local) prefs.edit().putInt("update_available_version", remote).apply();
        else prefs.edit().remove("update_available_version").apply();

        if (remote <= local) return;
        // Suppresses repeats: after notifying for version 42, later checks that still see 42 stop
        // here, while 43 notifies again. The value is saved before posting, so a failed post is
        // not retried for that version.
        if (prefs.getInt("notified_version", 0) >= remote) return;
        prefs.edit().putInt("notified_version", remote).apply();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel("snaply_updates",
                context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(ch);

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(context, "snaply_updates");
        b.setSmallIcon(R.drawable.app_logo).setContentTitle("Snaply")
         .setContentText(context.getString(R.string.notification_update_text))
         .setContentIntent(pi).setAutoCancel(true);
        // A fixed id means a newer update notification replaces any earlier one still shown.
        nm.notify(1001, b.build());
    }

    /**
     * Returns the text between the first two double quotes after the colon that follows the quoted
     * key. For "name":"abc", that is abc. Escaped quotes are not handled. Returns null if the key
     * or either quote is missing.
     */
    private static String parseString(String json, String key) {
        try {
            int i = json.indexOf("\"" + key + "\"");
            if (i < 0) return null;
            int c = json.indexOf(":", i);
            int q1 = json.indexOf("\"", c);
            if (q1 < 0) return null;
            int q2 = json.indexOf("\"", q1 + 1);
            if (q2 < 0) return null;
            return json.substring(q1 + 1, q2);
        } catch (Throwable t) { return null; }
    }

    /**
     * The value runs from the colon to the next comma, or to the next closing brace if no comma
     * follows. For "versionCode": 42} this gives " 42", trimmed to 42.
     */
    private static int parseInt(String json, String key) {
        try {
            int i = json.indexOf("\"" + key + "\"");
            if (i < 0) return 0;
            int c = json.indexOf(":", i);
            int end = json.indexOf(",", c); if (end < 0) end = json.indexOf("}", c);
            return Integer.parseInt(json.substring(c + 1, end).trim());
        } catch (Throwable t) { return 0; }
    }
}
