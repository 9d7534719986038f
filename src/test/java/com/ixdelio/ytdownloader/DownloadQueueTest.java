/*
 * Tests the download queue from several sides: how raw errors become permanent or retryable
 * failure codes, the retry backoff and where a retried job sits in the queue, and the service's
 * retry, fail and resume path against a loopback HTTP server. It also checks re-extraction from
 * the source page after a zero-byte download, traced through the steps written to the download
 * report file. Tests that need a server put it in the shared `server` field so `tearDown` can
 * close it. `DownloadControlTest.resetDownloads` then clears the download state, so queue records
 * never carry over from one test to the next.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Retry, failure and re-extraction, the download report and the queue's rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that start no server; `tearDown` checks for that before closing it.
     */
    private Loopback server;
    /**
     * A fixed 100,000-byte pattern used as the served payload and compared byte for byte with what
     * ends up saved.
     */
    private final byte[] body = FastDownloaderTest.body(100_000);

    /**
     * Closes the server only when a test started one, then resets the shared download state so no
     * queue records leak into the next test.
     */
    @After public void tearDown() {
        if (server != null) server.close();
        DownloadControlTest.resetDownloads();
    }

    /**
     * Flattens a `Failure` to "CODE permanent" or "CODE retry" so each case is one string
     * assertion. The last argument is how many 4xx answers the job has already had.
     */
    private static String classify(String err, boolean saveFailed, boolean youTube, int count4xx) {
        DownloadQueue.Failure f = DownloadQueue.classify(err, saveFailed, youTube, count4xx);
        return f.code + (f.permanent ? " permanent" : " retry");
    }

    @Test
    public void classifySortsFailuresIntoPermanentAndRetryClasses() {
        // With `saveFailed` set, the same HTTP 404 that gives REMOVED below is classed as a SAVE
        // problem instead.
        assertEquals("SAVE retry", classify("SINGLE:IOException: HTTP 404", true, false, 0));
        assertEquals("STORAGE retry", classify("STORAGE", false, false, 0));
        // A "No space left on device" message maps to STORAGE even though it arrives as a
        // single-connection IOException.
        assertEquals("STORAGE retry", classify("SINGLE:IOException: No space left on device", false, false, 0));
        assertEquals("REMOVED permanent", classify("SINGLE:IOException: HTTP 404", false, false, 0));
        assertEquals("REMOVED permanent", classify("MULTI:IOException: HTTP 410", false, false, 0));
        // a 403 away from YouTube is a link problem twice, expired on the third
        assertEquals("LINK retry", classify("SINGLE:IOException: HTTP 403", false, false, 1));
        assertEquals("EXPIRED permanent", classify("SINGLE:IOException: HTTP 403", false, false, 2));
        // On YouTube a 401 counts as expired on the first occurrence, with no earlier 4xx needed.
        assertEquals("EXPIRED permanent", classify("SINGLE:IOException: HTTP 401", false, true, 0));
        // Server errors, unknown hosts and a failed probe are all network failures that stay
        // retryable.
        assertEquals("NETWORK retry", classify("SINGLE:IOException: HTTP 503", false, false, 0));
        assertEquals("NETWORK retry", classify("SINGLE:UnknownHostException: x.example", false, false, 0));
        assertEquals("NETWORK retry", classify("PROBE", false, false, 0));
        // A missing error string still gets a code, UNKNOWN, and is retried.
        assertEquals("UNKNOWN retry", classify(null, false, false, 0));
        // the Downloads screen reads a stored code as well as a raw error
        for (String code : new String[] { "REMOVED", "EXPIRED", "NETWORK", "LINK" })
            assertEquals(code, DownloadQueue.reasonText(code), DownloadQueue.reasonTextForRaw(code));
    }

    @Test
    public void retriesBackOffMoveToTheBackAndWaitUntilDue() {
        // Two direct jobs queued in order, a then b.
        DownloadQueue.Rec a = DownloadQueue.enqueue(app, DownloadQueue.directRec("u1", "a.mp4", "Movies", null, false));
        DownloadQueue.Rec b = DownloadQueue.enqueue(app, DownloadQueue.directRec("u2", "b.mp4", "Movies", null, false));
        DownloadQueue.Rec again = DownloadQueue.directRec("u3", "a.mp4", "Movies", null, false);
        // The queue is keyed by file name here: a new URL for "a.mp4" returns the existing record
        // rather than a second one.
        assertEquals(a.id, DownloadQueue.enqueue(app, again).id); // no duplicate of a queued name

        // Delay per retry: it doubles from 30 s and stops at 300 s, so the fifth step (480 s) and
        // the sixth both come out as 300 s.
        long[] backoff = {30_000, 60_000, 120_000, 240_000, 300_000, 300_000};
        for (int n = 1; n <= backoff.length; n++) {
            // Taken before `markRetry` so that `nextRetryAt - before` is at least the delay; the 2
            // s margin absorbs clock movement during the call.
            long before = System.currentTimeMillis();
            DownloadQueue.markRetry(app, a.id, "NETWORK");
            DownloadQueue.Rec r = DownloadQueue.byId(app, a.id);
            assertEquals(n, r.retryCount);
            long wait = r.nextRetryAt - before;
            assertTrue(n + ": " + wait, wait >= backoff[n - 1] && wait < backoff[n - 1] + 2_000);
        }
        // After its retries, job a is behind b in the snapshot.
        assertEquals(b.id, DownloadQueue.snapshot(app).get(0).id); // the retried job went to the back
        long due = DownloadQueue.byId(app, a.id).nextRetryAt;
        // Job a is the only one waiting on a retry, so its due time is the queue's earliest.
        assertEquals(due, DownloadQueue.earliestRetryAt(app));
        // With b active, `peekRunnable` returns nothing one millisecond before a is due and
        // returns a exactly at its due time.
        DownloadQueue.markActive(app, b.id);
        assertNull(DownloadQueue.peekRunnable(app, due - 1));
        assertEquals(a.id, DownloadQueue.peekRunnable(app, due).id);

        // `retryNow` puts the job back to waiting with its retry count reset to 0, and it comes
        // out first in the snapshot.
        DownloadQueue.retryNow(app, a.id);
        DownloadQueue.Rec r = DownloadQueue.snapshot(app).get(0);
        assertEquals(a.id + " " + DownloadQueue.ST_WAITING + " 0", r.id + " " + r.status + " " + r.retryCount);
    }

    /** The one queued job's record with the given status, else null. */
    private DownloadQueue.Rec only(String status) {
        // Null for an empty queue, for more than one job, or for a different status, which lets
        // `await` loops poll on it.
        List<DownloadQueue.Rec> q = DownloadQueue.snapshot(app);
        return q.size() == 1 && status.equals(q.get(0).status) ? q.get(0) : null;
    }

    /**
     * Depth-first search for a `Button` whose text matches exactly; returns the first match in
     * tree order, or null.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((TextView) v).getText())) return (Button) v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            Button b = findButton(((ViewGroup) v).getChildAt(k), text);
            if (b != null) return b;
        }
        return null;
    }

    @Test
    public void serverErrorRetriesWithBackoffNotFoundFailsAndTheResumeButtonFinishesIt() throws Exception {
        // The status the handler sends, changed by the test thread while server threads read it:
        // first 500, then 404, then 200 with the body.
        AtomicInteger answer = new AtomicInteger(500);
        server = Loopback.start().handle("/abc.m4a", ex -> {
            if (answer.get() == 200) Loopback.send(ex, body, "audio/mp4");
            else ex.sendResponseHeaders(answer.get(), -1);
        });
        // Read before the start so the first retry time can be checked against `t0 + 30 s`.
        long t0 = System.currentTimeMillis();
        DownloadProgressService svc = DownloadControlTest.start(DownloadProgressService.class,
                new Intent(app, DownloadProgressService.class).putExtra("url", server.url("/abc.m4a"))
                        .putExtra("fileName", "abc.m4a").putExtra("folder", "Music").putExtra("videoId", "abc"));
        // the service stays up with its pump timer set for the retry
        assertTrue(Loopback.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 20_000, 40_000));
        // After the 500 the single job is waiting to retry, classed NETWORK at the download stage,
        // on retry 1.
        DownloadQueue.Rec r = only("retry");
        assertEquals("NETWORK download 1", r.failReason + " " + r.failStage + " " + r.retryCount);
        // The due time falls in the first 30 s backoff window, measured from `t0` and from now.
        assertTrue(r.nextRetryAt >= t0 + 30_000 && r.nextRetryAt <= System.currentTimeMillis() + 30_000);
        // The service keeps running while a retry is pending.
        assertFalse(shadowOf(svc).isStoppedBySelf());

        // The next attempt gets a 404, and the "pump" extra makes the running service work the
        // queue now (start id 2).
        answer.set(404);
        DownloadQueue.retryNow(app, r.id); // run it now rather than in 30 s
        svc.onStartCommand(new Intent(app, DownloadProgressService.class).putExtra("pump", true), 0, 2);
        assertTrue(Loopback.await(() -> only("failed") != null, 40_000));
        // A 404 is permanent, so the job stays in the queue as failed, with reason REMOVED.
        assertEquals("REMOVED", only("failed").failReason);

        answer.set(200);
        // Started services are cleared after the screen is built, so the next recorded start comes
        // from the button tap. The button is looked up by its label inside the screen's `queueBox`
        // field.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        findButton(ReflectionHelpers.getField(screen, "queueBox"), "ডাউনলোড চালু করুন").performClick();
        Intent pump = shadowOf(app).getNextStartedService();
        assertEquals(DownloadProgressService.class.getName(), pump.getComponent().getClassName());
        // The recorded pump intent is handed by hand to the service that is already running.
        svc.onStartCommand(pump, 0, 3);
        // A successful job leaves the queue, and its bytes are saved under Music/VideoDownloader
        // in the audio collection.
        assertTrue(Loopback.await(() -> DownloadQueue.snapshot(app).isEmpty(), 10_000));
        assertArrayEquals(body, MergeServiceTest.file(MergeServiceTest.saved(app,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/VideoDownloader"), "abc.m4a"));
    }

    @Test
    public void anEmptyAnswerIsAFailureNotADoneJob() throws Exception {
        // A 200 with length -1 has no response body, so the download moves zero bytes.
        server = Loopback.start().handle("/empty.m4a", ex -> ex.sendResponseHeaders(200, -1));
        DownloadControlTest.start(DownloadProgressService.class,
                new Intent(app, DownloadProgressService.class).putExtra("url", server.url("/empty.m4a"))
                        .putExtra("fileName", "empty.m4a").putExtra("folder", "Music").putExtra("videoId", "empty"));
        // Either failure state is accepted; the point is that nothing is saved.
        assertTrue(Loopback.await(() -> only("retry") != null || only("failed") != null, 40_000));
        assertTrue(MergeServiceTest.saved(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/VideoDownloader").isEmpty());
    }

    @Test
    public void zeroByteFailureReExtractsFromTheSourcePageAndTheReportTellsEachStep() throws Exception {
        // The old URL answers 404. The /watch/ page carries a fresh HD address, and `routeHttps`
        // sends both HTTPS hosts to the loopback server, so the fresh file is served locally.
        server = Loopback.start().status("/old.mp4", 404)
                .handle("/watch/", ex -> Loopback.send(ex,
                        "<script>{\"browser_native_hd_url\":\"https://video.fbcdn.net/fresh.mp4\"}</script>".getBytes(),
                        "text/html"))
                .file("/fresh.mp4", body, "video/mp4")
                .routeHttps("www.facebook.com").routeHttps("video.fbcdn.net");
        String name = "facebook_123_0.mp4";
        DownloadProgressService svc = DownloadControlTest.start(DownloadProgressService.class,
                new Intent(app, DownloadProgressService.class).putExtra("url", server.url("/old.mp4"))
                        .putExtra("fileName", name).putExtra("folder", "Movies").putExtra("audioOnly", false)
                        .putExtra("sourceUrl", "https://www.facebook.com/watch/?v=123"));
        // The service stops itself once the recovered job is done and the queue is empty.
        assertTrue(Loopback.await(() -> shadowOf(svc).isStoppedBySelf(), 40_000));
        assertTrue(DownloadQueue.snapshot(app).isEmpty());
        assertArrayEquals(body, MergeServiceTest.saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "Movies/VideoDownloader").get(name));
        assertTrue(server.requests.contains("GET /fresh.mp4"));

        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), "download_report.txt").toPath()));
        // Each search starts where the last match was found, so the steps must appear in the
        // report in this order.
        int at = 0;
        for (String step : new String[]{"attempt file=" + name, "download#1 result=false",
                "recovery-gate zeroByte=true", "recovery reextract=ok", "freshUrl=video.fbcdn.net",
                "download#3-recovery-retry result=true", "outcome=done file=" + name}) {
            at = report.indexOf(step, at);
            assertTrue(step + " in\n" + report, at >= 0);
        }
    }
}
