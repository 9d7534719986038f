package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Site-link downloads from MainActivity (Facebook pages on loopback), refused links and the crash report offer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Served from the loopback server's /reel/ context; the id 123456789 reappears in the expected
     * file names.
     */
    static final String REEL = "https://www.facebook.com/reel/123456789";
    /**
     * VIDEO is 300,000 bytes and AUDIO 40,000, built with seeds 7 and 3.
     */
    static final byte[] VIDEO = bytes(300_000, 7);
    static final byte[] AUDIO = bytes(40_000, 3);

    Loopback web;
    Application app;

    /**
     * Byte i is i*seed + i/251 cut to its low 8 bits. With seed 7, i = 1 gives 7, and i = 251
     * gives 1757 + 1 = 1758, stored as 222 (-34 signed).
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + i / 251);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadControlTest.resetDownloads();
        web = Loopback.start();
        web.file("/v.mp4", VIDEO, "video/mp4");
        // The page holds only a script whose browser_native_hd_url points at /v.mp4 on this
        // server. The video test expects exactly VIDEO to be saved.
        String page = "<html><script>{\"browser_native_hd_url\":\"" + web.url("/v.mp4") + "\"}</script></html>";
        web.file("/reel/", page.getBytes(StandardCharsets.UTF_8), "text/html").routeHttps("www.facebook.com");
        // A story page with only a photo (any bytes stand in for the jpg).
        web.file("/p.jpg", AUDIO, "image/jpeg").routeHttps("img.example.net");
        web.file("/stories/", "{\"display_url\":\"https://img.example.net/p.jpg\"}".getBytes(StandardCharsets.UTF_8), "text/html");
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Assumes the layout's first child is the link field and the second is the download button;
     * reordering them breaks every caller.
     */
    static MainActivity tapDownload(String link) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(link);
        root.getChildAt(1).performClick();
        return a;
    }

    /** Waits for a dialog other than before, taps its item which and returns it. */
    static AlertDialog pick(AlertDialog before, int which) {
        // With null this waits for any dialog. With the previous result it waits for the next one,
        // which is how pick(pick(null, 0), x) answers two dialogs in turn.
        assertTrue(Loopback.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null, 20_000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(which);
        return d;
    }

    static Intent startedService(Application app) {
        // getNextStartedService consumes the intent, so the one-slot array keeps the intent the
        // lambda found.
        Intent[] got = new Intent[1];
        assertTrue(Loopback.await(() -> (got[0] = shadowOf(app).getNextStartedService()) != null, 20_000));
        return got[0];
    }

    static void trackFor(File f, String mime, byte[] samples) {
        MediaFormat fmt = new MediaFormat();
        fmt.setString(MediaFormat.KEY_MIME, mime);
        fmt.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        // Registration is keyed by the file's absolute path, so that path must be the one the
        // service opens.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), fmt, samples);
    }

    /** Bytes of the item saved in folder/VideoDownloader as name (the provider may add an extension), or null. */
    static byte[] saved(Context c, Uri collection, String folder, String name) throws Exception {
        // Both filters are LIKE patterns ending in %, so a name with an extension added by the
        // provider still matches. Only the first row is read.
        try (Cursor cur = c.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
                new String[]{folder + "/VideoDownloader%", name + "%"}, null)) {
            if (cur == null || !cur.moveToFirst()) return null;
            Uri item = Uri.withAppendedPath(collection, String.valueOf(cur.getLong(0)));
            try (InputStream in = c.getContentResolver().openInputStream(item)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        }
    }

    /** Starts the job and waits until the service stops itself, so no worker outlives the test. */
    static void runToEnd(Service svc, Intent i) {
        // Calls onStartCommand directly with flags 0 and start id 1, using the intent the service
        // was built with.
        svc.onStartCommand(i, 0, 1);
        assertTrue(Loopback.await(() -> shadowOf(svc).isStoppedBySelf(), 30_000));
    }

    static Notification doneAlert(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under id 1102.
        return shadowOf(nm).getNotification(1102);
    }

    static String text(Notification n) {
        // String.valueOf turns missing text into the string "null", so the assertion's contains()
        // fails instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void siteLinkVideoIsSavedToMoviesWithACompletionAlert() throws Exception {
        tapDownload(REEL);
        // Picks item 0 in the first dialog, then item 0 in the dialog that follows; the audio test
        // picks 1 in the second.
        pick(pick(null, 0), 0);
        Intent i = startedService(app);
        assertEquals(DownloadProgressService.class.getName(), i.getComponent().getClassName());
        assertEquals("facebook_123456789_0.mp4", i.getStringExtra("fileName"));

        // Only create() runs here; runToEnd delivers the start command.
        DownloadProgressService svc = Robolectric.buildService(DownloadProgressService.class, i).create().get();
        runToEnd(svc, i);
        assertNotNull(doneAlert(app));
        assertTrue(text(doneAlert(app)).contains(app.getString(R.string.notif_complete)));
        assertArrayEquals(VIDEO, saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "facebook_123456789_0.mp4"));
    }

    @Test
    public void siteLinkAsAudioKeepsOnlyTheAudioTrackInMusic() throws Exception {
        tapDownload(REEL);
        pick(pick(null, 0), 1);
        Intent i = startedService(app);
        String name = "facebook_123456789_0_audio.mp4";
        assertEquals(name, i.getStringExtra("fileName"));
        assertTrue(i.getBooleanExtra("audioOnly", false));

        DownloadProgressService svc = Robolectric.buildService(DownloadProgressService.class, i).create().get();
        // The temp path is vd_temp/dl_, then the absolute hash of the file name, then .tmp. The
        // audio track is registered there before the run.
        File temp = new File(svc.getExternalFilesDir(null), "vd_temp/dl_" + Math.abs(name.hashCode()) + ".tmp");
        trackFor(temp, "audio/mp4a-latm", AUDIO);
        runToEnd(svc, i);
        assertNotNull(doneAlert(app));
        // Only the AUDIO samples may be saved, in Music, not the VIDEO bytes the server sent.
        assertArrayEquals(AUDIO, saved(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", name));
    }

    @Test
    public void photoOptionSkipsTheKindChoiceAndSavesToPictures() throws Exception {
        tapDownload("https://www.facebook.com/stories/5550001/");
        pick(null, 0);
        Intent i = startedService(app);
        assertEquals("facebook_5550001_0.jpg", i.getStringExtra("fileName"));
        DownloadProgressService svc = Robolectric.buildService(DownloadProgressService.class, i).create().get();
        runToEnd(svc, i);
        assertNotNull(doneAlert(app));
        assertArrayEquals(AUDIO, saved(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "facebook_5550001_0.jpg"));
    }

    @Test
    public void emptyOrUnsupportedLinkIsRefusedWithAToast() {
        // A blank link is refused at once, with no wait.
        tapDownload("  ");
        assertEquals(app.getString(R.string.no_link), ShadowToast.getTextOfLatestToast());
        tapDownload("https://example.org/clip/1");
        // Unlike the blank link, this toast is awaited for up to ten seconds.
        assertTrue(Loopback.await(() -> app.getString(R.string.platform_not_supported)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Neither link started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void crashReportIsOfferedAtStartAndDeleteRemovesIt() throws Exception {
        File report = CrashReporter.reportFile(app);
        // The report is written before the activity is built, so it exists when startup runs.
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(app.getString(R.string.crash_report_title), shadowOf(d).getTitle());
        // The negative button is the one that deletes. Idling the main looper then runs any work
        // it posted.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(report.exists());
    }
}
