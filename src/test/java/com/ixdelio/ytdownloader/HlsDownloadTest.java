/*
 * Sends HLS jobs through `DownloadProgressService` and checks the result in MediaStore. The master
 * playlist's variant is chosen by BANDWIDTH. The chosen media playlist's init section and segments
 * are joined in order into one video under Movies/VideoDownloader. A segment that answers 404
 * makes the job fail as REMOVED: it stays in the queue as failed, the reason is stored in the
 * "vd_last_failure" preferences, and nothing is saved. The service is created directly and each
 * job is handed to `onStartCommand` by hand.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** An .m3u8 option through DownloadProgressService and HlsDownloader into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {

    @Before
    public void resetStatics() {
        // Clears the shared download state, so queue records from an earlier test can't satisfy
        // the waits below.
        DownloadControlTest.resetDownloads();
    }

    @Test
    public void playlistIsSavedWholeAndAMissingSegmentFailsAsRemoved() throws Exception {
        // Different sizes and seeds for each piece, so a missing, repeated or reordered piece
        // changes the joined bytes.
        byte[] init = bytes(300, 1), s0 = bytes(5000, 2), s1 = bytes(7000, 3), s2 = bytes(1234, 4);
        try (Loopback lb = Loopback.start()) {
            // AVERAGE-BANDWIDTH must not count: the 2.5 Mb/s variant is the best one.
            lb.file("/hls/master.m3u8", text("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=9000000,BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh/index.m3u8\n"), "application/vnd.apple.mpegurl");
            // The low variant has a single segment, so picking it would fail the byte comparison.
            lb.file("/hls/low/index.m3u8", text(media("seg0.m4s")), "application/vnd.apple.mpegurl");
            lb.file("/hls/high/index.m3u8", text(media("seg0.m4s", "seg1.m4s", "seg2.m4s")), "application/vnd.apple.mpegurl");
            lb.file("/hls/high/init.mp4", init, "video/mp4");
            lb.file("/hls/high/seg0.m4s", s0, "video/iso.segment");
            lb.file("/hls/high/seg1.m4s", s1, "video/iso.segment");
            lb.file("/hls/high/seg2.m4s", s2, "video/iso.segment");
            // Its second segment answers 404, while the init section and first segment are served.
            lb.file("/bad/index.m3u8", text(media("seg0.m4s", "gone.m4s")), "application/vnd.apple.mpegurl");
            lb.file("/bad/init.mp4", init, "video/mp4");
            lb.file("/bad/seg0.m4s", s0, "video/iso.segment");
            lb.status("/bad/gone.m4s", 404);

            DownloadProgressService svc = Robolectric.buildService(DownloadProgressService.class).create().get();
            String good = "pinterest_1111111111_1.mp4";
            // The master URL carries a query string; the variant paths are relative to the
            // master's directory.
            svc.onStartCommand(job(lb.url("/hls/master.m3u8?token=abc"), good), 0, 1);
            // Success takes the job out of the queue; a failed job stays in it, as the second case
            // shows.
            assertTrue(Loopback.await(() -> DownloadQueue.byName(svc, "direct", good) == null, 20_000));

            Uri saved = find(svc, good);
            assertNotNull("no MediaStore item in Movies/VideoDownloader", saved);
            ByteArrayOutputStream want = new ByteArrayOutputStream();
            want.write(init); want.write(s0); want.write(s1); want.write(s2);
            // Expected: init, then s0, s1 and s2 in order, 300 + 5000 + 7000 + 1234 = 13,534
            // bytes.
            assertArrayEquals(want.toByteArray(), read(svc, saved));

            // A 404 segment is a permanent REMOVED failure, kept in the queue and the prefs.
            String bad = "pinterest_2222222222_1.mp4";
            svc.onStartCommand(job(lb.url("/bad/index.m3u8"), bad), 0, 2);
            assertTrue(Loopback.await(() -> {
                DownloadQueue.Rec r = DownloadQueue.byName(svc, "direct", bad);
                return r != null && DownloadQueue.ST_FAILED.equals(r.status);
            }, 20_000));
            assertEquals(DownloadQueue.R_REMOVED, DownloadQueue.byName(svc, "direct", bad).failReason);
            // The stored reason is the raw error, prefixed with "HLS:" and naming the 404.
            String reason = svc.getSharedPreferences("vd_last_failure", Context.MODE_PRIVATE).getString("reason", "");
            assertTrue(reason, reason.startsWith("HLS:") && reason.contains("404"));
            assertNull(find(svc, bad));
            // Shows the failure came from fetching that segment.
            assertTrue(lb.requests.contains("GET /bad/gone.m4s"));
        }
    }

    // As MainActivity.startGeneric sends a Pinterest video option.
    private static Intent job(String url, String name) {
        // Builds the job with the extras that `DownloadProgressService` reads.
        Intent i = new Intent();
        i.putExtra("url", url);
        i.putExtra("fileName", name);
        i.putExtra("folder", Environment.DIRECTORY_MOVIES);
        i.putExtra("audioOnly", false);
        // The pin id is the second underscore-separated field of the name, e.g. "1111111111" from
        // "pinterest_1111111111_1.mp4".
        i.putExtra("sourceUrl", "https://www.pinterest.com/pin/" + name.split("_")[1] + "/");
        return i;
    }

    /**
     * A finished (ENDLIST) media playlist: target duration 4, an EXT-X-MAP pointing at init.mp4,
     * then one 4-second entry per segment name.
     */
    private static String media(String... segs) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (String s : segs) b.append("#EXTINF:4.0,\n").append(s).append('\n');
        return b.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * Matches the folder as a LIKE prefix and the name exactly. Returns the URI built from the
     * first row's `_ID`, or null when there is no row or no cursor.
     */
    static Uri find(Context c, String name) {
        try (Cursor cur = c.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[] { "Movies/VideoDownloader%", name }, null)) {
            if (cur == null || !cur.moveToFirst()) return null;
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(cur.getLong(0)));
        }
    }

    /**
     * Reads the item's stream until `read` stops returning bytes and returns all of it.
     */
    static byte[] read(Context c, Uri u) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * The seed shifts the pattern, so pieces of the same length still differ.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    private static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
