/*
 * Robolectric tests for YouTube links. setUp serves a plain-text stream list at /watch along with
 * the 720p video and webm audio bodies. It points the stub extractor at the server through the
 * newpipe.stub.base property, which tearDown clears. The HD choice must start MergeDownloadService
 * and save VIDEO followed by AUDIO in Movies. The audio choice must save the webm stream as .ogg
 * in Music, and the SD choice, with no matching stream, must only show a toast. The helpers come
 * from MainActivityTest.
 */
package com.ixdelio.ytdownloader;

import static com.ixdelio.ytdownloader.MainActivityTest.AUDIO;
import static com.ixdelio.ytdownloader.MainActivityTest.VIDEO;
import static com.ixdelio.ytdownloader.MainActivityTest.doneAlert;
import static com.ixdelio.ytdownloader.MainActivityTest.pick;
import static com.ixdelio.ytdownloader.MainActivityTest.runToEnd;
import static com.ixdelio.ytdownloader.MainActivityTest.saved;
import static com.ixdelio.ytdownloader.MainActivityTest.startedService;
import static com.ixdelio.ytdownloader.MainActivityTest.tapDownload;
import static com.ixdelio.ytdownloader.MainActivityTest.trackFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** YouTube video and audio downloads from MainActivity: a watch link through the stubs/ extractor, served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityYoutubeTest {

    /**
     * Used in three link forms: watch, youtu.be and shorts.
     */
    static final String ID = "abcDEF12345";

    Loopback web;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadControlTest.resetDownloads();
        web = Loopback.start();
        // No 360p stream; the webm line, of the other kind, replaces the m4a one, so /yt/m4a is never fetched.
        web.file("/yt/v720", VIDEO, "video/mp4").file("/yt/webm", AUDIO, "audio/webm");
        // One stream per line: kind, URL, format, then numbers. The video line's 720 matches the
        // _720p name expected below.
        String page = "videoOnly " + web.url("/yt/v720") + " mp4 720\n"
                + "audio " + web.url("/yt/m4a") + " m4a -1 128000\n"
                + "audio " + web.url("/yt/webm?mime=audio%2Fwebm") + " webm 160000 160000\n";
        web.file("/watch", page.getBytes(StandardCharsets.UTF_8), "text/plain");
        // Set after start(), so base carries the bound port.
        System.setProperty("newpipe.stub.base", web.base);
    }

    @After
    public void tearDown() {
        System.clearProperty("newpipe.stub.base");
        web.close();
    }

    @Test
    public void hdChoiceDownloadsBothStreamsAndSavesTheMuxedVideo() throws Exception {
        tapDownload("https://www.youtube.com/watch?v=" + ID);
        // The HD choice is item 0 of a single dialog; the other tests pick 1 for SD and 2 for
        // audio.
        pick(null, 0);
        Intent i = startedService(app);
        assertEquals(MergeDownloadService.class.getName(), i.getComponent().getClassName());
        assertEquals(web.url("/yt/v720"), i.getStringExtra("videoUrl"));
        String name = ID + "_720p.mp4";
        assertEquals(name, i.getStringExtra("outputName"));

        MergeDownloadService svc = Robolectric.buildService(MergeDownloadService.class, i).create().get();
        // The temp and mux file names all carry the absolute hash of the output name.
        int h = Math.abs(name.hashCode());
        File temp = new File(svc.getExternalFilesDir(null), "vd_temp");
        trackFor(new File(temp, "v_" + h + ".mp4"), "video/avc", VIDEO);
        trackFor(new File(temp, "a_" + h + ".m4a"), "audio/mp4a-latm", AUDIO);
        // The muxed output, pipelined by ProgressiveMuxPump or from the native fallback, is validated.
        for (String out : new String[]{"mux_" + h + ".mp4", "mux_" + h + ".pipe.mp4"}) {
            // Mux outputs sit under the internal files dir, while the downloaded inputs sit under
            // the external one.
            File f = new File(svc.getFilesDir(), "vd_mux/" + out);
            trackFor(f, "video/avc", VIDEO);
            trackFor(f, "audio/mp4a-latm", AUDIO);
        }
        runToEnd(svc, i);
        assertNotNull(doneAlert(app));
        // The extractor shadow reads registered samples, not the files: check both were fetched.
        assertTrue(web.requests.contains("GET /yt/v720") && web.requests.contains("GET /yt/webm?mime=audio%2Fwebm"));
        // The expected bytes are VIDEO then AUDIO: 300,000 + 40,000 = 340,000.
        byte[] both = new byte[VIDEO.length + AUDIO.length];
        System.arraycopy(VIDEO, 0, both, 0, VIDEO.length);
        System.arraycopy(AUDIO, 0, both, VIDEO.length, AUDIO.length);
        assertArrayEquals(both, saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", name));
    }

    @Test
    public void audioChoiceSavesAWebmStreamAsOggInMusic() throws Exception {
        tapDownload("https://youtu.be/" + ID);
        pick(null, 2);
        Intent i = startedService(app);
        assertEquals(DownloadProgressService.class.getName(), i.getComponent().getClassName());
        assertEquals(ID + ".webm", i.getStringExtra("fileName"));
        // The audio stream goes to Music even though it is webm.
        assertEquals("Music", i.getStringExtra("folder"));

        DownloadProgressService svc = Robolectric.buildService(DownloadProgressService.class, i).create().get();
        // Registered as Opus under the temp path derived from ID.webm.
        trackFor(new File(svc.getExternalFilesDir(null), "vd_temp/dl_" + Math.abs((ID + ".webm").hashCode()) + ".tmp"),
                MediaFormat.MIMETYPE_AUDIO_OPUS, AUDIO);
        runToEnd(svc, i);
        assertNotNull(doneAlert(app));
        // The service saves the file as ID.ogg, not the ID.webm name it was given.
        assertArrayEquals(AUDIO, saved(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", ID + ".ogg"));
    }

    @Test
    public void sdWithNoStreamAtThatHeightSaysNoStreams() {
        tapDownload("https://www.youtube.com/shorts/" + ID);
        // SD is item 1. The list holds only a 720 video stream, so no stream fits.
        pick(null, 1);
        assertTrue(Loopback.await(() -> app.getString(R.string.no_streams).equals(ShadowToast.getTextOfLatestToast()), 20_000));
        // The refusal starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
