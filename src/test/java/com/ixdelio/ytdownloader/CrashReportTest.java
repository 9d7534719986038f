/*
 * Tests the crash path end to end. Before each test, the JVM's default handler is saved,
 * CrashReporter's static installed flag is cleared, and a recording handler is installed. The
 * application, created lazily at the first getApplication call, then installs the reporter on top
 * of that recorder. A worker thread throws, the report text is checked, and a fresh MainActivity
 * must offer the report in a dialog whose negative button removes it. After each test, the handler
 * and both statics are put back so nothing carries into the next test.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CrashReporter writes the report, then hands over to the handler that was there before
 * it (on a device the runtime's, which ends the process) and calls System.exit only when there is
 * none. Here a recording handler stands in for the runtime's before SnaplyApp installs the
 * reporter, so a real uncaught exception writes the report and the JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {

    /**
     * The JVM's default handler from before the test, restored afterwards.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    /**
     * Written by the recording handler on the worker thread and read on the test thread, hence an
     * AtomicReference.
     */
    private final AtomicReference<Throwable> runtimeGot = new AtomicReference<>();

    @Before
    public void standInForTheRuntimeHandler() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        ReflectionHelpers.setStaticField(CrashReporter.class, "installed", false);
        // Installed before the application exists, so the reporter finds this recorder as the
        // handler to hand over to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> runtimeGot.set(e));
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        ReflectionHelpers.setStaticField(CrashReporter.class, "installed", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(CrashReporter.class, "context")).clear();
    }

    @Test
    public void uncaughtExceptionWritesTheReportWhichTheNextStartOffers() throws Exception {
        // With LazyApplication ON, the application is created only at this call, after the
        // recorder is in place.
        Application app = RuntimeEnvironment.getApplication(); // SnaplyApp.onCreate installs it
        CrashReporter.setContext("stage", "downloading");
        IllegalStateException boom = new IllegalStateException("boom", new IOException("disk full"));
        // Throwing on its own named thread makes the exception truly uncaught, reaching the
        // default handler and giving the report a known thread name.
        Thread worker = new Thread(() -> { throw boom; }, "dl-worker");
        worker.start();
        worker.join(5000);

        // assertSame proves the reporter passed the original throwable on to the recorder rather
        // than a wrapper.
        assertSame(boom, runtimeGot.get());
        String report = CrashReporter.readReport(app);
        assertTrue(report, report.startsWith("Snaply crash report\n"));
        assertTrue(report, report.contains("Thread: dl-worker\n"));
        assertTrue(report, report.contains("stage: downloading\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("Caused by: java.io.IOException: disk full"));

        // Starting a new activity is what looks for a saved report and shows the offer dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.crash_report_title), shadowOf(offer).getTitle().toString());
        // The negative button is expected to discard the report; idling the main looper lets any
        // posted work finish before hasReport is checked.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CrashReporter.hasReport(app));
    }
}
