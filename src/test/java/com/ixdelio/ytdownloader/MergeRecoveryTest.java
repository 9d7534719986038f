/*
 * Drives MergeDownloadService end to end against a local Loopback server where the original stream
 * paths answer 403 and a /watch path lists fresh stream URLs, reached through the
 * "newpipe.stub.base" system property. The test registers shadow extractor tracks for the temp
 * downloads and both mux outputs, starts the service with the extras the app sends, and waits for
 * the queue record to end. It then checks that the old URL was tried, the video id was
 * re-extracted, both new streams were fetched, the record was removed and a merged file was saved.
 * Static download state is reset before the test and the property is cleared after it.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A 403 on an expired googlevideo stream → fresh URLs, download, mux, save. */
@RunWith(RobolectricTestRunner.class)
public class MergeRecoveryTest {

    /**
     * The id names the output file and must appear in the /watch?v= request the service makes for
     * fresh URLs.
     */
    private static final String ID = "xY9_zW8-vU7";

    @Before
    public void resetStatics() {
        // Clears static download state left by other tests so the queue lookup below starts empty.
        DownloadControlTest.resetDownloads();
    }

    @After
    public void tearDown() {
        // Clearing the property stops later tests from sending extraction to this test's closed
        // server.
        System.clearProperty("newpipe.stub.base");
    }

    @Test
    public void expiredStreamsAreReextractedDownloadedMuxedAndSaved() throws Exception {
        byte[] video = HlsDownloadTest.bytes(200_000, 5), audio = HlsDownloadTest.bytes(50_000, 6);
        // The hashCode of this name builds the temp and mux paths in registerTracks, so both must
        // use the same string.
        String out = ID + "_720p.mp4";
        try (Loopback lb = Loopback.start()) {
            // The service takes a URL holding "googlevideo.com" for a YouTube stream.
            String gv = "/googlevideo.com/";
            // Both old stream paths fail with 403, so the service has to treat them as expired.
            lb.status(gv + "old-v", 403).status(gv + "old-a", 403);
            lb.file(gv + "new-v", video, "video/mp4").file(gv + "new-a", audio, "audio/mp4");
            // The /watch body offers one video-only stream at the new-v URL and one audio stream
            // at the new-a URL, one stream per line.
            lb.file("/watch", ("videoOnly " + lb.url(gv + "new-v") + " mp4 720\n"
                    + "audio " + lb.url(gv + "new-a") + " m4a -1 128000\n").getBytes(StandardCharsets.UTF_8), "text/plain");
            // Set before the service starts so its re-extraction reaches this server's /watch
            // path.
            System.setProperty("newpipe.stub.base", lb.base);

            MergeDownloadService svc = Robolectric.buildService(MergeDownloadService.class).create().get();
            // Tracks must exist before onStartCommand because the mux reads them from the shadow
            // extractor by path.
            registerTracks(svc, out, video, audio);
            // As MainActivity.youtubeVideo sends it.
            Intent i = new Intent();
            i.putExtra("videoUrl", lb.url(gv + "old-v"));
            i.putExtra("audioUrl", lb.url(gv + "old-a"));
            i.putExtra("outputName", out);
            i.putExtra("height", 720);
            i.putExtra("videoId", ID);
            svc.onStartCommand(i, 0, 1);

            // The old URLs are retried for about 15 s before the 403 is taken as expiry.
            assertTrue("job did not end", Loopback.await(() -> {
                // The job counts as ended when its record is gone, failed or marked for retry; 90
                // s leaves room for the roughly 15 s of retries on the old URLs.
                DownloadQueue.Rec r = DownloadQueue.byName(svc, "merge", out);
                return r == null || DownloadQueue.ST_FAILED.equals(r.status) || DownloadQueue.ST_RETRY.equals(r.status);
            }, 90_000));
            // The request log is the failure message, so a failing run shows every request made.
            assertTrue(lb.requests.toString(), lb.requests.contains("GET " + gv + "old-v"));
            assertTrue(lb.requests.toString(), lb.requests.contains("GET /watch?v=" + ID));
            assertTrue(lb.requests.contains("GET " + gv + "new-v"));
            assertTrue(lb.requests.contains("GET " + gv + "new-a"));
            // A removed record means the job succeeded, not that it failed or waits for a retry.
            assertNull(DownloadQueue.byName(svc, "merge", out));
            Uri saved = HlsDownloadTest.find(svc, out);
            assertNotNull("no merged video in Movies/VideoDownloader", saved);
            // The registered tracks carry the raw stream bytes, so the saved video should hold
            // exactly their combined length.
            assertEquals(video.length + audio.length, HlsDownloadTest.read(svc, saved).length);
        }
    }

    // ShadowMediaExtractor reads no file: give the downloaded streams and both mux outputs their
    // tracks by path (the progressive pump's, used above 4 cores; the native mux's, used on LOW tier).
    private static void registerTracks(Context c, String out, byte[] video, byte[] audio) {
        // Both formats declare a 10 s duration, 10 000 000 microseconds: AVC at 1280x720 and
        // stereo AAC at 44.1 kHz.
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        v.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        MediaFormat a = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        a.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // Temp streams live under the external files dir and mux outputs under the internal one,
        // both keyed by Math.abs of the output name's hashCode.
        int h = Math.abs(out.hashCode());
        File temp = new File(c.getExternalFilesDir(null), "vd_temp");
        File mux = new File(c.getFilesDir(), "vd_mux");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(temp, "v_" + h + ".mp4").getAbsolutePath()), v, video);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(temp, "a_" + h + ".m4a").getAbsolutePath()), a, audio);
        // Both mux outputs get both tracks, so whichever mux path runs, its result reads back as
        // media.
        for (String name : new String[] { "mux_" + h + ".pipe.mp4", "mux_" + h + ".mp4" }) {
            DataSource ds = DataSource.toDataSource(new File(mux, name).getAbsolutePath());
            ShadowMediaExtractor.addTrack(ds, v, video);
            ShadowMediaExtractor.addTrack(ds, a, audio);
        }
    }
}
