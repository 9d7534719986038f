package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Fresh YouTube stream URLs read from the watch page through the stubs/ extractor. */
@RunWith(RobolectricTestRunner.class)
public class StreamReextractTest {

    private static final String ID = "aBcDeFgHiJ0";

    @After
    public void tearDown() {
        System.clearProperty("newpipe.stub.base");
    }

    @Test
    public void freshUrlsPickTheAskedHeightAndAreNullWithoutAMatchOrAServer() throws Exception {
        String c = "https://cdn.test/";
        String page = "video " + c + "muxed720 mp4 720\n"
                + "video " + c + "muxed360 mp4 360\n"
                + "videoOnly " + c + "only720 mp4 720\n"
                + "videoOnly " + c + "only1080 webm 1080\n"
                + "audio " + c + "a64 webm 64000 -1\n"
                + "audio " + c + "a128 m4a -1 128000\n"
                + "audio " + c + "a48 m4a 48000 48000\n"; // same kind, lower bitrate: a128 stays
        try (Loopback lb = Loopback.start()) {
            lb.file("/watch", page.getBytes(StandardCharsets.UTF_8), "text/plain");
            System.setProperty("newpipe.stub.base", lb.base);

            // Single-file download: muxed first, video-only when only that has the height.
            assertEquals(c + "muxed720", StreamReextract.freshVideoUrl(ID, 720));
            assertEquals(c + "only1080", StreamReextract.freshVideoUrl(ID, 1080));
            assertNull(StreamReextract.freshVideoUrl(ID, 480));
            assertEquals(c + "a128", StreamReextract.freshAudioUrl(ID));
            // Merge: video-only first, muxed as fallback; the audio is found even without a video.
            assertArrayEquals(new String[] { c + "only720", c + "a128" }, StreamReextract.freshMergeUrls(ID, 720));
            assertArrayEquals(new String[] { c + "muxed360", c + "a128" }, StreamReextract.freshMergeUrls(ID, 360));
            assertArrayEquals(new String[] { null, c + "a128" }, StreamReextract.freshMergeUrls(ID, 480));
            assertTrue(lb.requests.contains("GET /watch?v=" + ID));
        }

        // The server is gone: every call gives null instead of throwing.
        Loopback closed = Loopback.start();
        closed.close();
        System.setProperty("newpipe.stub.base", closed.base);
        assertNull(StreamReextract.freshVideoUrl(ID, 720));
        assertNull(StreamReextract.freshAudioUrl(ID));
        assertArrayEquals(new String[] { null, null }, StreamReextract.freshMergeUrls(ID, 720));
    }
}
