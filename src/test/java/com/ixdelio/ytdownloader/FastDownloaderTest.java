/*
 * Tests `FastDownloader`'s resume rules against a loopback server that records each request's
 * Range header. Downloads of 1 MiB or more with ranges run in parts, record finished parts in a
 * ".parts" file, and tie them to a total size and URL hash in ".parts.meta". Smaller downloads use
 * one connection, which must start over when the server ignores the range. The static
 * `lastTransferredBytes` and `cancelled` are read and set directly, and `resetDownloads` in
 * `tearDown` clears them between tests.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FastDownloader's resume rules: .parts sidecars, and the restart on a server without ranges. */
@RunWith(RobolectricTestRunner.class)
public class FastDownloaderTest {

    /**
     * Synchronized because server handler threads add to it concurrently.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private Loopback server;

    /**
     * The i / 251 term shifts the pattern over time, so it doesn't repeat every 256 bytes and a
     * part written at the wrong offset shows in the comparison.
     */
    static byte[] body(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    /**
     * Files in the app's cache directory; sidecars are named from this path.
     */
    private static File out(String name) { return new File(RuntimeEnvironment.getApplication().getCacheDir(), name); }

    private static void write(File f, byte[] b) throws Exception { Files.write(f.toPath(), b); }

    @After public void tearDown() {
        server.close();
        DownloadControlTest.resetDownloads();
    }

    @Test
    public void partsSidecarResumesOnlyMissingPartsUnlessWrittenForAnotherUrl() throws Exception {
        byte[] body = body(1_200_000); // >= 1 MiB with ranges: 4 parts of 300,000 bytes
        server = Loopback.start().handle("/v.mp4", ex -> {
            ranges.add(ex.getRequestHeaders().getFirst("Range"));
            Loopback.send(ex, body, "video/mp4");
        });
        File out = out("dl.tmp"), parts = new File(out + ".parts"), meta = new File(out + ".parts.meta");
        byte[] partial = new byte[body.length];
        // Parts 0 and 2 are already correct in the file, matching the "0,2" sidecar; parts 1 and 3
        // are zeros.
        System.arraycopy(body, 0, partial, 0, 300_000);
        System.arraycopy(body, 600_000, partial, 600_000, 300_000);
        write(out, partial);
        write(parts, "0,2".getBytes());
        // With no meta file the sidecar is accepted. Only parts 1 and 3 are fetched, after a
        // "bytes=0-0" probe, and the sidecars are deleted on success.
        assertTrue(FastDownloader.download(server.url("/v.mp4"), out, null));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-0", "bytes=300000-599999", "bytes=900000-1199999")),
                new HashSet<>(ranges));
        // Two missing parts of 300,000 bytes, not the whole 1,200,000.
        assertEquals(600_000, FastDownloader.lastTransferredBytes);
        assertFalse(parts.exists() || meta.exists());

        // a list bound (meta "total,urlHash") to another URL is dropped and every part refetched
        ranges.clear();
        write(out, partial);
        write(parts, "0,2".getBytes());
        write(meta, (body.length + ",12345").getBytes());
        assertTrue(FastDownloader.download(server.url("/v.mp4"), out, null));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-0", "bytes=0-299999", "bytes=300000-599999",
                "bytes=600000-899999", "bytes=900000-1199999")), new HashSet<>(ranges));
    }

    @Test
    public void multiPartProgressCountsOnlyMovedBytesAndEndsWhereAStopLeftIt() throws Exception {
        byte[] body = body(1_200_000);
        // A slow handler, so the download is still running when it is stopped.
        server = Loopback.start().handle("/s.mp4", DownloadControlTest.slow(body, ranges, "s"));
        File out = out("stop.tmp");
        // A pre-sized file of zeros, with parts 0 and 2 marked done in the sidecar.
        write(out, new byte[body.length]);
        write(new File(out + ".parts"), "0,2".getBytes()); // 600,000 bytes resumed
        List<long[]> reports = Collections.synchronizedList(new ArrayList<>());
        // Run on its own thread because `download` blocks; each progress callback records done,
        // total and speed.
        Thread t = new Thread(() -> FastDownloader.download(server.url("/s.mp4"), out,
                (done, total, speed) -> reports.add(new long[] { done, total, speed })));
        t.start();
        assertTrue(Loopback.await(() -> reports.size() >= 2, 10_000));
        FastDownloader.cancelled = true; // what pause and cancel set
        t.join(10_000);
        long[] first = reports.get(0), last = reports.get(reports.size() - 1);
        // The resumed 600,000 bytes are not counted as moved, so the first reported speed stays
        // below 400,000.
        assertTrue("first speed " + first[2], first[2] < 400_000);
        // The last report is short of the full size because the cancel ended the run.
        assertTrue("last " + last[0], last[0] < body.length);
    }

    @Test
    public void aServerIgnoringRangeMakesTheSingleConnectionStartOver() throws Exception {
        byte[] body = body(200_000); // under 1 MiB: one connection
        server = Loopback.start().handle("/n.mp4", ex -> { // always 200 with the whole body
            ranges.add(ex.getRequestHeaders().getFirst("Range"));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // HEAD gets headers only (length -1 means no body); GET always gets the whole body
            // with a 200, whatever the Range.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        }).file("/k.mp4", body, "video/mp4");
        File out = out("single.tmp");
        // The first 80,000 bytes are present, so the single connection asks for "bytes=80000-".
        try (RandomAccessFile f = new RandomAccessFile(out, "rw")) { f.write(body, 0, 80_000); }
        assertTrue(FastDownloader.download(server.url("/n.mp4"), out, null));
        assertTrue(ranges.toString(), ranges.contains("bytes=80000-"));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        // The 200 answer made it rewrite from the start: 200,000 bytes moved, not 120,000.
        assertEquals(200_000, FastDownloader.lastTransferredBytes);

        // a file a multi-part run pre-sized and left before any part finished is fetched, not taken as done
        write(out, new byte[body.length]);
        // A meta file with a matching total but no ".parts" list, next to a file of zeros the
        // right size.
        write(new File(out + ".parts.meta"), (body.length + ",1").getBytes());
        assertTrue(FastDownloader.download(server.url("/k.mp4"), out, null));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
    }
}
