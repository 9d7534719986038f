/*
 * Checks what starting the app does to process-wide state, and what the boot broadcast does.
 * clearProcessState saves the default uncaught-exception handler and cookie handler, then clears
 * the cookie handler and the CrashReporter and DeviceCapability statics, so the launch test sees
 * them set by the app. restoreProcessState puts the saved handler and cookies back. updateAlarm()
 * finds the update-check alarm and is reused by UpdateCheckTest.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.net.CookieHandler;
import java.net.CookieManager;

/** App start (SnaplyApp + MainActivity) and the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private Thread.UncaughtExceptionHandler savedHandler;
    private CookieHandler savedCookies;

    @Before
    public void clearProcessState() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        savedCookies = CookieHandler.getDefault();
        // Nulled so the instanceof check in the launch test can only pass if start-up installs a
        // CookieManager.
        CookieHandler.setDefault(null);
        ReflectionHelpers.setStaticField(CrashReporter.class, "installed", false);
        ReflectionHelpers.setStaticField(DeviceCapability.class, "cached", null);
    }

    @After
    public void restoreProcessState() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        // Cleared again so a later test can install the reporter anew.
        ReflectionHelpers.setStaticField(CrashReporter.class, "installed", false);
        CookieHandler.setDefault(savedCookies);
    }

    /**
     * Looks through the scheduled alarms for a broadcast PendingIntent aimed at
     * UpdateCheckReceiver; returns null when none is armed.
     */
    static ShadowAlarmManager.ScheduledAlarm updateAlarm(Application app) {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (shadowOf(a.operation).isBroadcastIntent() && i.getComponent() != null
                    && UpdateCheckReceiver.class.getName().equals(i.getComponent().getClassName())) return a;
        }
        return null;
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON) // SnaplyApp.onCreate runs after @Before, on launch
    public void launchSetsUpTheProcessArmsTheUpdateAlarmAndShowsTheMainScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = a.getApplication();

        assertTrue(app instanceof SnaplyApp);
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        // The default handler is identified by its enclosing class, so it must be a class nested
        // in CrashReporter.
        assertSame(CrashReporter.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
        assertNotNull(ReflectionHelpers.getStaticField(DeviceCapability.class, "cached"));
        ShadowAlarmManager.ScheduledAlarm alarm = updateAlarm(app);
        assertNotNull(alarm);
        // Six hours in milliseconds: 6 x 3,600,000 = 21,600,000.
        assertEquals(6L * 3600000L, alarm.getIntervalMs());

        // The layout root is the first child of the content frame; its children are expected in
        // the order text field, download button, downloads button.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof EditText);
        assertEquals(a.getString(R.string.download), ((Button) root.getChildAt(1)).getText().toString());
        assertEquals(a.getString(R.string.open_downloads), ((Button) root.getChildAt(2)).getText().toString());
    }

    @Test
    public void bootReArmsTheAlarmAndStartsBothDownloadServices() {
        Application app = RuntimeEnvironment.getApplication();
        // There is no alarm before the broadcast, so one found afterwards must come from the boot
        // handling.
        assertNull(updateAlarm(app));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the broadcast is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(updateAlarm(app));
        ShadowApplication sa = shadowOf(app);
        // Started services are read in order: the progress service first, then the merge service.
        assertEquals(DownloadProgressService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        assertEquals(MergeDownloadService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
    }
}
