/*
 * Tests MergeDownloadService and ProgressiveMuxPump under Robolectric with a Loopback server
 * serving fixed video and audio bodies. Each merge test registers shadow extractor tracks for the
 * paths the service uses, named from Math.abs of the output name's hashCode. It then starts the
 * service as the app does, waits for it to stop or go idle, and reads saved files back from
 * MediaStore through saved and file. The cases cover a progressive mux, a pump output dropped for
 * the native WebM mux, a pump started before tracks exist, a store refusing inserts, and streams
 * without tracks saved apart. assertJobGone checks that the queue, temp files and "vd_merge" prefs
 * are empty afterwards.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** MergeDownloadService downloads both streams and saves one video, or two files. */
@RunWith(RobolectricTestRunner.class)
public class MergeServiceTest {

    private Application app;
    private Loopback server;
    /**
     * Bodies of 150 000 and 40 000 bytes: their different sizes let saved output show which stream
     * it came from.
     */
    private final byte[] video = FastDownloaderTest.body(150_000), audio = FastDownloaderTest.body(40_000);

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadControlTest.resetDownloads();
        // startMerge passes these two paths as the stream URLs.
        server = Loopback.start().file("/v.mp4", video, "video/mp4").file("/a.m4a", audio, "audio/mp4");
    }

    @After public void tearDown() {
        server.close();
        // Resetting again after the test keeps its queue state from leaking into the next test
        // class.
        DownloadControlTest.resetDownloads();
    }

    /** Files in a MediaStore collection under relPath: display name (#id if repeated) to bytes. */
    static Map<String, byte[]> saved(Context ctx, Uri collection, String relPath) throws Exception {
        // A TreeMap keeps the keys sorted, so the keySet strings used in failure messages come out
        // in a fixed order.
        Map<String, byte[]> out = new TreeMap<>();
        try (Cursor c = ctx.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[]{relPath + "%"}, null)) {
            while (c.moveToNext()) {
                try (InputStream in = ctx.getContentResolver().openInputStream(
                        ContentUris.withAppendedId(collection, c.getLong(0)))) {
                    String name = c.getString(1);
                    // A repeated display name gets "#" and its row id, for example "a.mp4#7", so a
                    // duplicate save shows up as an extra entry instead of overwriting the first.
                    out.put(out.containsKey(name) ? name + "#" + c.getLong(0) : name, in.readAllBytes());
                }
            }
        }
        return out;
    }

    /** The saved file named name; the fake MediaStore adds its own extension to "audio/mp4" names. */
    static byte[] file(Map<String, byte[]> saved, String name) {
        for (Map.Entry<String, byte[]> e : saved.entrySet())
            if (e.getKey().equals(name) || e.getKey().startsWith(name + ".")) return e.getValue();
        throw new AssertionError(name + " not in " + saved.keySet());
    }

    static File temp(Context ctx, String name) {
        File ext = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when no external storage is available, and then the
        // internal files dir is used.
        return new File(ext != null ? ext : ctx.getFilesDir(), "vd_temp/" + name);
    }

    /** Starts the merge as MainActivity does. */
    private MergeDownloadService startMerge(String outputName) {
        // The videoId "abc" and the height 720 are the same extras the app sends.
        return DownloadControlTest.start(MergeDownloadService.class,
                new Intent(app, MergeDownloadService.class).putExtra("videoUrl", server.url("/v.mp4"))
                        .putExtra("audioUrl", server.url("/a.m4a")).putExtra("outputName", outputName)
                        .putExtra("height", 720).putExtra("videoId", "abc"));
    }

    /** Starts the merge and waits until the service stops itself. */
    private void runMerge(String outputName) {
        MergeDownloadService svc = startMerge(outputName);
        // stopSelf marks the whole job finished; the wait gives up after 30 s.
        assertTrue(Loopback.await(() -> shadowOf(svc).isStoppedBySelf(), 30_000));
    }

    /** Registers a video and an audio track (5 s each) as the media read from file f. */
    private void tracks(File f, String videoMime, String audioMime) {
        for (String mime : new String[]{videoMime, audioMime}) {
            // A null mime skips that kind, so a file can get only a video or only an audio track.
            if (mime == null) continue;
            MediaFormat fmt = new MediaFormat();
            fmt.setString(MediaFormat.KEY_MIME, mime);
            fmt.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
            // Video tracks carry the video body and audio tracks the audio body, so a read-back
            // mux yields video bytes then audio bytes.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), fmt,
                    mime.startsWith("video/") ? video : audio);
        }
    }

    private void assertJobGone(String name) {
        // h rebuilds the temp names the service uses for this output name.
        int h = Math.abs(name.hashCode());
        assertTrue(DownloadQueue.snapshot(app).isEmpty());
        assertFalse(temp(app, "v_" + h + ".mp4").exists() || temp(app, "a_" + h + ".m4a").exists());
        assertTrue(app.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void bothStreamsAreMuxedIntoOneSavedVideo() throws Exception {
        String name = "abc_720p.mp4";
        int h = Math.abs(name.hashCode());
        tracks(temp(app, "v_" + h + ".mp4"), "video/avc", null);
        tracks(temp(app, "a_" + h + ".m4a"), null, "audio/mp4a-latm");
        // the progressive mux pump's output, checked before it is published
        tracks(new File(app.getFilesDir(), "vd_mux/mux_" + h + ".pipe.mp4"), "video/avc", "audio/mp4a-latm");
        runMerge(name);
        Map<String, byte[]> movies = saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/VideoDownloader");
        assertEquals(movies.keySet().toString(), 1, movies.size());
        // The expected mux is the video body followed by the audio body, 150 000 + 40 000 = 190
        // 000 bytes.
        byte[] both = new byte[video.length + audio.length];
        System.arraycopy(video, 0, both, 0, video.length);
        System.arraycopy(audio, 0, both, video.length, audio.length);
        assertArrayEquals(both, movies.get(name));
        // After a successful mux, nothing is saved apart under Music.
        assertTrue(saved(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music").isEmpty());
        assertJobGone(name);
    }

    @Test
    public void aPumpOutputFailingItsCheckIsDroppedAndTheNativeMuxSavesWebm() throws Exception {
        String name = "abc_1080p.mp4";
        int h = Math.abs(name.hashCode());
        // VP9 video with Opus audio, which the native mux writes as WebM.
        tracks(temp(app, "v_" + h + ".mp4"), "video/x-vnd.on2.vp9", null);
        tracks(temp(app, "a_" + h + ".m4a"), null, "audio/opus");
        // only the native mux's output reads back as media; the pump's does not
        File mux = new File(app.getFilesDir(), "vd_mux/mux_" + h + ".webm");
        tracks(mux, "video/x-vnd.on2.vp9", "audio/opus");
        runMerge(name);
        Map<String, byte[]> movies = saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies");
        assertEquals(movies.keySet().toString(), 1, movies.size());
        // The saved name swaps .mp4 for .webm.
        assertEquals(video.length + audio.length, movies.get("abc_1080p.webm").length);
        // The intermediate mux file is deleted once the result is saved.
        assertFalse(mux.exists());
        assertJobGone(name);
    }

    @Test
    public void aPumpThatCouldNotStartWhileDownloadingStartsOnceTheDownloadIsDone() throws Exception {
        File v = temp(app, "v_pump.mp4"), a = temp(app, "a_pump.m4a");
        ProgressiveMuxPump pump = new ProgressiveMuxPump(app, v, a, "pump.mp4", v.getParentFile(), false, false);
        pump.start();
        // The pump's worker thread is private, so it is read by reflection to watch its state.
        Thread worker = ReflectionHelpers.getField(pump, "thread");
        // no tracks yet: the muxer cannot start, and the pump waits before it tries again
        assertTrue(Loopback.await(() -> worker.getState() == Thread.State.TIMED_WAITING, 5000));
        tracks(v, "video/avc", null);
        tracks(a, null, "audio/mp4a-latm");
        // Tracks are added before the download is marked done, so the pump's next attempt finds
        // them.
        pump.setDownloadDone();
        // The wait ends on either outcome, and the next line requires it to be drained, not
        // failed.
        assertTrue(Loopback.await(() -> pump.isDrained() || pump.isFailed(), 10_000));
        assertFalse(pump.isFailed());
        // Removes whatever partial output the pump wrote.
        pump.cleanupPartial();
    }

    /** A media store that takes no new file, as a full or locked one. */
    public static class RefusingStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        /**
         * A null insert result means every save into this store fails.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void streamsTheStoreRefusesStayForARetry() throws Exception {
        // Registers the refusing provider under the media authority, so it takes the place of the
        // media store for this test.
        Robolectric.setupContentProvider(RefusingStore.class, MediaStore.AUTHORITY);
        String name = "abc_240p.mp4";
        int h = Math.abs(name.hashCode());
        MergeDownloadService svc = startMerge(name);
        // The private current field becoming null shows the job has left the worker.
        assertTrue(Loopback.await(() -> ReflectionHelpers.getField(svc, "current") == null, 30_000));
        // The refused save leaves the record queued for retry.
        assertEquals(DownloadQueue.ST_RETRY, DownloadQueue.snapshot(app).get(0).status);
        // Both downloaded streams stay intact in vd_temp, so a retry has them without downloading
        // again.
        assertArrayEquals(video, java.nio.file.Files.readAllBytes(temp(app, "v_" + h + ".mp4").toPath()));
        assertArrayEquals(audio, java.nio.file.Files.readAllBytes(temp(app, "a_" + h + ".m4a").toPath()));
    }

    @Test
    public void streamsWithoutTracksAreSavedApartWhenMuxingFails() throws Exception {
        // No tracks are registered for this name, so muxing fails.
        String name = "abc_360p.mp4";
        runMerge(name);
        Map<String, byte[]> movies = saved(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/VideoDownloader");
        assertEquals(movies.keySet().toString(), 1, movies.size());
        // The video is saved alone under Movies with "_videoonly" added to its name.
        assertArrayEquals(video, movies.get("abc_360p_videoonly.mp4"));
        Map<String, byte[]> music = saved(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/VideoDownloader");
        assertEquals(1, music.size());
        // The audio is saved under Music and looked up through file because the store may add its
        // own extension.
        assertArrayEquals(audio, file(music, "abc_360p.m4a"));
        assertJobGone(name);
    }
}
