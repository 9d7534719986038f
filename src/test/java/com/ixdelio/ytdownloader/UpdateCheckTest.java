/*
 * Runs the update check end to end. setUp serves whatever manifest holds, at the path of
 * UPDATE_URL, from a local Loopback server. fireAlarm() arms the alarm with UpdateScheduler and
 * fires it. The test swaps manifest between firings and waits for the preference flag and
 * notification that the receiver's work leaves.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The update alarm's broadcast fetches UPDATE_URL and posts or clears the update notice. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private Loopback server;
    /**
     * volatile so a value set by the test is seen by the handler even when it serves on another
     * thread.
     */
    private volatile String manifest;
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("snaply_updates", Context.MODE_PRIVATE);
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        URL u = new URL(UpdateConfig.UPDATE_URL);
        server = Loopback.start().routeHttps(u.getHost())
                .handle(u.getPath(), ex -> Loopback.send(ex, manifest.getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    @After
    public void tearDown() { server.close(); }

    // Fires the alarm that UpdateScheduler arms, as the system would.
    private void fireAlarm() {
        // Scheduling first makes sure updateAlarm finds an armed alarm to fire.
        UpdateScheduler.schedule(app);
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        am.fireAlarm(StartupTest.updateAlarm(app));
    }

    @Test
    public void newerVersionNotifiesAndNotifyFalseOrSameVersionClearsTheFlag() {
        // manifest versionCode is 1: the same version is not newer, and a stale flag goes
        prefs.edit().putInt("update_available_version", 9).commit();
        manifest = "{\"versionCode\": 1}";
        fireAlarm();
        assertTrue(Loopback.await(() -> !prefs.contains("update_available_version"), 10000));
        // The same version leaves no notice posted.
        assertEquals(0, notes.size());

        manifest = "{\"versionCode\": 5, \"name\": \"1.5\"}";
        fireAlarm();
        // Waits for notice id 1001, posted for versionCode 5.
        assertTrue(Loopback.await(() -> notes.getNotification(1001) != null, 10000));
        assertEquals(5, prefs.getInt("update_available_version", 0));
        Notification n = notes.getNotification(1001);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app.getString(R.string.notification_update_text),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        manifest = "{\"versionCode\": 6, \"notify\":false}";
        fireAlarm();
        assertTrue(Loopback.await(() -> !prefs.contains("update_available_version"), 10000));
        // notify false clears the flag, but the count stays 1 because the notice posted for
        // version 5 is still there.
        assertEquals(1, notes.size());
        // One fetch per firing, three in all.
        assertEquals(3, server.requests.size());
    }
}
