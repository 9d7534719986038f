/*
 * Arms a repeating, inexact wake-up alarm that broadcasts to UpdateCheckReceiver, first one hour
 * after the call and then about every six hours.
 */
package com.ixdelio.ytdownloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class UpdateScheduler {
    public static void schedule(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(context, UpdateCheckReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling the matching PendingIntent first means repeated calls, such as one on
            // each boot, leave only one alarm armed.
            am.cancel(pi);
            long first = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR; // first run 1h after scheduling
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, first, 6L * AlarmManager.INTERVAL_HOUR, pi); // then every 6h
        } catch (Throwable ignored) {}
    }
}
