/*
 * Exercises pause, resume and cancel on the direct and merge download services while a local
 * Loopback server is still sending. slow serves the body in throttled chunks with Range support
 * and logs each GET's Range header, which is how the tests show that a resume continues from the
 * bytes already on disk. Controls reach a service the way the UI sends them: tapAction takes the
 * pending intent from action n of notification 1002, and deliverTo forwards the intents
 * DownloadsActivity started. resetDownloads clears the shared static download state before and
 * after each test.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Button;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.OutputStream;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Pause, resume and cancel (the "control" extra) on both download services mid-transfer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControlTest {

    private Application app;
    private Loopback server;
    /**
     * Synchronized because the server's handler threads append while the test thread reads.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * 192 KiB at 2 KiB per 30 ms is 96 chunks, about 2.9 s for the full body, leaving time to act
     * mid-transfer.
     */
    private final byte[] body = FastDownloaderTest.body(192 * 1024);

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetDownloads();
        // Each path carries its own tag, so the ranges log tells video requests from audio
        // requests.
        server = Loopback.start().handle("/v.mp4", slow(body, ranges, "v")).handle("/a.m4a", slow(body, ranges, "a"));
    }

    @After public void tearDown() {
        server.close();
        resetDownloads();
    }

    /** Download statics survive between tests in a sandbox: no pause, cancel, error or gate owner. */
    static void resetDownloads() {
        // The chained assignment sets all three flags to false.
        FastDownloader.paused = FastDownloader.cancelled = FastDownloader.wasPaused = false;
        FastDownloader.lastError = null;
        // Hands the queue gate back from whatever owns it, so the next job can take it.
        DownloadQueue.release(DownloadQueue.gateOwner());
    }

    /** Serves body with Range support, 2 KiB every 30 ms, recording "tag Range" of each GET. */
    static HttpHandler slow(byte[] body, List<String> ranges, String tag) {
        return ex -> {
            // A HEAD gets status 200 with length -1, which tells the HTTP server no body follows.
            if ("HEAD".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(200, -1); return; }
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(tag + " " + range);
            int from = 0, to = body.length - 1;
            if (range != null) {
                // substring(6) drops "bytes=", and the -1 limit keeps an empty last part:
                // "bytes=4096-" gives ["4096", ""], so to stays at the last byte.
                String[] p = range.substring(6).split("-", -1);
                from = Integer.parseInt(p[0]);
                if (!p[1].isEmpty()) to = Integer.parseInt(p[1]);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // A range answer is 206 with its exact length; for example, 4096 to 196607 sends
            // 192512 bytes. Without a Range header the answer is 200 for the whole body.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            // A pause or cancel closes the connection mid-stream; the resulting write exception is
            // swallowed so the handler ends quietly. A single-byte range is sent without the
            // sleep.
            try (OutputStream o = ex.getResponseBody()) {
                for (int p = from; p <= to; p += 2048) {
                    o.write(body, p, Math.min(2048, to - p + 1));
                    o.flush();
                    if (to > from) Thread.sleep(30);
                }
            } catch (Exception closedByClient) { }
        };
    }

    /**
     * create runs only onCreate, so onStartCommand is called directly with start id 1 to deliver
     * the intent.
     */
    static <T extends Service> T start(Class<T> cls, Intent i) {
        T svc = Robolectric.buildService(cls, i).create().get();
        svc.onStartCommand(i, 0, 1);
        return svc;
    }

    /** Sends the service what a tap on action n of its ongoing notification sends. */
    private void tapAction(Service svc, int n, String control) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The action's PendingIntent is unwrapped to the intent it carries; checking its control
        // extra also checks the button order.
        Intent i = shadowOf(shadowOf(nm).getNotification(1002).actions[n].actionIntent).getSavedIntent();
        assertEquals(control, i.getStringExtra("control"));
        svc.onStartCommand(i, 0, 2);
    }

    /** A pause or a cancel must not leave the ongoing notification saying "failed". */
    private void assertNoFailedNotice() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002);
        // A missing notification also passes; only one whose text starts with the failed notice
        // fails the check.
        assertFalse(n != null && MainActivityTest.text(n).startsWith(app.getString(R.string.notif_failed)));
    }

    private String onlyStatus() {
        List<DownloadQueue.Rec> q = DownloadQueue.snapshot(app);
        // Each test expects exactly one record in the persisted queue.
        assertEquals(1, q.size());
        return q.get(0).status;
    }

    private static void assertStill(File f, long len) throws InterruptedException {
        // 400 ms spans more than ten 30 ms chunk intervals, so a transfer still running would have
        // grown the file.
        Thread.sleep(400);
        assertEquals("no progress while paused", len, f.length());
    }

    private DownloadProgressService startDirect(String name) {
        DownloadProgressService svc = start(DownloadProgressService.class,
                new Intent(app, DownloadProgressService.class).putExtra("url", server.url("/v.mp4"))
                        .putExtra("fileName", name).putExtra("folder", "Movies").putExtra("audioOnly", false)
                        .putExtra("sourceUrl", "https://www.facebook.com/watch/?v=55"));
        // The temp name is "dl_" plus the absolute hash of fileName plus ".tmp"; the tests use the
        // same rule to find the file.
        File temp = MergeServiceTest.temp(app, "dl_" + Math.abs(name.hashCode()) + ".tmp");
        // Returns only once bytes are on disk, so the control the caller sends next arrives
        // mid-transfer.
        assertTrue(Loopback.await(() -> temp.length() > 0, 10_000));
        return svc;
    }

    @Test
    public void directDownloadPausesFromItsNotificationAndResumesWhereItStopped() throws Exception {
        String name = "facebook_55_0.mp4";
        File temp = MergeServiceTest.temp(app, "dl_" + Math.abs(name.hashCode()) + ".tmp");
        DownloadProgressService svc = startDirect(name);
        tapAction(svc, 0, "pause");
        // isStoppedBySelf shows the service called stopSelf once the pause took hold.
        assertTrue(Loopback.await(() -> shadowOf(svc).isStoppedBySelf(), 10_000));
        assertEquals(DownloadQueue.ST_PAUSED, onlyStatus());
        assertNoFailedNotice();
        // The pause is persisted in vd_pending as well as held in the static flag checked next.
        assertTrue(app.getSharedPreferences("vd_pending", Context.MODE_PRIVATE).getBoolean("paused", false));
        assertTrue(FastDownloader.paused);
        long len = temp.length();
        // A length strictly between 0 and the body size proves the transfer stopped partway.
        assertTrue(len > 0 && len < body.length);
        assertStill(temp, len);

        tapAction(svc, 0, "resume");
        assertTrue(Loopback.await(() -> DownloadQueue.snapshot(app).isEmpty(), 15_000));
        // The resumed GET must be an open range starting exactly at the paused length, e.g. "v
        // bytes=65536-", so earlier bytes are not fetched again.
        assertTrue(ranges.toString(), ranges.contains("v bytes=" + len + "-"));
        // The published file must equal the whole body byte for byte, proving the resumed part
        // joined the first part correctly.
        assertArrayEquals(body, MergeServiceTest.saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "Movies/VideoDownloader").get(name));
        assertFalse(temp.exists());
    }

    @Test
    public void directDownloadCancelledFromItsNotificationIsRemovedWithItsTemps() throws Exception {
        String name = "facebook_56_0.mp4";
        File temp = MergeServiceTest.temp(app, "dl_" + Math.abs(name.hashCode()) + ".tmp");
        DownloadProgressService svc = startDirect(name);
        tapAction(svc, 1, "cancel");
        assertTrue(Loopback.await(() -> shadowOf(svc).isStoppedBySelf(), 10_000));
        assertTrue(DownloadQueue.snapshot(app).isEmpty());
        assertNoFailedNotice();
        // Neither the temp file nor its ".parts" companion may remain.
        assertFalse(temp.exists() || new File(temp + ".parts").exists());
        assertTrue(app.getSharedPreferences("vd_pending", Context.MODE_PRIVATE).getAll().isEmpty());
        // Nothing may have been published to MediaStore under Movies.
        assertTrue(MergeServiceTest.saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies").isEmpty());
    }

    @Test
    public void aMergeRequestedAfterACancelRecordsItsOwnFailure() throws Exception {
        // more than any disk holds, so the merge fails its space check before any download
        server.handle("/huge.mp4", ex -> { ex.getResponseHeaders().set("Content-Length", "900000000000000"); ex.sendResponseHeaders(200, -1); });
        // The service first gets a cancel with no job running, then a real request; the job must
        // still run and record its own outcome instead of being swallowed by the earlier cancel.
        MergeDownloadService svc = start(MergeDownloadService.class, new Intent(app, MergeDownloadService.class).putExtra("control", "cancel"));
        svc.onStartCommand(new Intent(app, MergeDownloadService.class).putExtra("videoUrl", server.url("/huge.mp4"))
                .putExtra("audioUrl", server.url("/huge.mp4")).putExtra("outputName", "abc_2160p.mp4")
                .putExtra("height", 2160).putExtra("videoId", "abc"), 0, 2);
        // Waits for the record to leave ST_ACTIVE, then requires it to land in ST_RETRY with
        // reason STORAGE.
        assertTrue(Loopback.await(() -> !DownloadQueue.ST_ACTIVE.equals(onlyStatus()), 10_000));
        assertEquals(DownloadQueue.ST_RETRY, onlyStatus());
        assertEquals("STORAGE", DownloadQueue.snapshot(app).get(0).failReason);
    }

    /** Delivers to the merge service the controls DownloadsActivity sent it. */
    private void deliverTo(MergeDownloadService svc) {
        Intent i;
        // getNextStartedService drains the recorded starts; only merge-service intents carrying a
        // control extra are passed on, with start id 3.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(MergeDownloadService.class.getName())
                    && i.hasExtra("control")) svc.onStartCommand(i, 0, 3);
        }
    }

    @Test
    public void mergeJobPausesResumesAndCancelsFromTheDownloadsScreen() throws Exception {
        String name = "abc_720p.mp4";
        int h = Math.abs(name.hashCode());
        File v = MergeServiceTest.temp(app, "v_" + h + ".mp4"), a = MergeServiceTest.temp(app, "a_" + h + ".m4a");
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        MergeDownloadService svc = start(MergeDownloadService.class, new Intent(app, MergeDownloadService.class)
                .putExtra("videoUrl", server.url("/v.mp4")).putExtra("audioUrl", server.url("/a.m4a"))
                .putExtra("outputName", name).putExtra("height", 720).putExtra("videoId", "abc"));
        assertTrue(Loopback.await(() -> v.length() > 0 && a.length() > 0, 10_000));
        // One click on the screen's live toggle pauses, the next resumes.
        Button toggle = ReflectionHelpers.getField(screen, "liveToggleBtn");
        // Clearing earlier starts leaves deliverTo only what the click sends.
        shadowOf(app).clearStartedServices();
        toggle.performClick(); // pause
        deliverTo(svc);
        assertTrue(Loopback.await(() -> shadowOf(svc).isStoppedBySelf(), 10_000));
        assertEquals(DownloadQueue.ST_PAUSED, onlyStatus());
        // The merge job keeps its paused flag in vd_merge, separate from vd_pending used by direct
        // downloads.
        assertTrue(app.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).getBoolean("paused", false));
        long vLen = v.length();
        assertStill(v, vLen);

        toggle.performClick(); // resume
        deliverTo(svc);
        // Growth past vLen shows the transfer really restarted before the ranges log is checked.
        assertTrue(Loopback.await(() -> v.length() > vLen, 10_000));
        assertTrue(ranges.toString(), ranges.contains("v bytes=" + vLen + "-"));
        assertEquals(DownloadQueue.ST_ACTIVE, onlyStatus());

        ((Button) ReflectionHelpers.getField(screen, "liveCancelBtn")).performClick();
        deliverTo(svc);
        // once the worker has let go of the job, neither the job nor its files may come back
        assertTrue(Loopback.await(() -> ReflectionHelpers.getField(svc, "current") == null, 10_000));
        // Checked only after current is null, so a late write by the worker would show up here.
        assertTrue(DownloadQueue.snapshot(app).isEmpty());
        // Both temps and the video temp's ".parts" companion must be deleted.
        assertFalse(v.exists() || a.exists() || new File(v + ".parts").exists());
        assertTrue(app.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(MergeServiceTest.saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies").isEmpty());
    }
}
