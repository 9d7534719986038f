/*
 * Robolectric tests for the media library screen. Each test adds MediaStore rows with insert() and
 * opens LibraryActivity by clicking the library button on the downloads screen. It then polls with
 * Loopback.await until an expected name appears, and checks the listed rows and the intents their
 * taps start. TypedMediaStore is registered under the MediaStore authority before every test, so
 * the video and audio collections return only their own MIME type. The first test grants both read
 * permissions up front. The second opens without them, checks the empty texts and the permission
 * request, then grants and feeds the result back.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;

import java.util.ArrayList;
import java.util.Arrays;

/** DownloadsActivity's library button opens LibraryActivity, which lists and plays the downloads. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's MediaStore keeps every collection in one table; a device's query of the video
     * or audio collection returns only that type. This wraps the fake store and does the same.
     */
    public static class TypedMediaStore extends ContentProvider {
        /**
         * Holds every row in one table. All five overrides hand their call to it, and only query
         * changes the arguments first.
         */
        final FakeMediaProvider store = new FakeMediaProvider();
        /**
         * attachInfo gives the fake store the wrapper's context, with no provider info, before it
         * serves any call.
         */
        @Override public boolean onCreate() { store.attachInfo(getContext(), null); return true; }
        @Override public Cursor query(Uri u, String[] p, String sel, String[] args, String order) {
            String type = u.getPathSegments().size() > 2 ? u.getPathSegments().get(1) : "";
            // The caller's selection is wrapped in parentheses so an OR inside it stays under the
            // added AND. A null selection becomes just the filter, for example mime_type LIKE
            // 'audio/%'.
            if (type.equals("video") || type.equals("audio"))
                sel = (sel == null ? "" : "(" + sel + ") AND ") + "mime_type LIKE '" + type + "/%'";
            // Selection args pass through unchanged because the added clause has no placeholders.
            return store.query(u, p, sel, args, order);
        }
        @Override public String getType(Uri u) { return store.getType(u); }
        @Override public Uri insert(Uri u, ContentValues v) { return store.insert(u, v); }
        @Override public int delete(Uri u, String sel, String[] args) { return store.delete(u, sel, args); }
        @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return store.update(u, v, sel, args); }
    }

    /**
     * Runs before each test, so the app's ContentResolver queries for MediaStore URIs reach this
     * wrapper.
     */
    @Before public void typedStore() { Robolectric.setupContentProvider(TypedMediaStore.class, MediaStore.AUTHORITY); }

    /** Inserts a MediaStore row (video or audio collection) in folder, added at dateSec. */
    static Uri insert(boolean video, String folder, String name, long dateSec) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "audio/mpeg");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // Every row claims 3 << 20 = 3,145,728 bytes, whatever its name.
        v.put(MediaStore.MediaColumns.SIZE, 3 << 20);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The collection follows the video flag, and the MIME type set above matches it, so
        // TypedMediaStore's filter lists the row in that collection.
        Uri u = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The store stamps the clock's second on insert; the date is set afterwards, as a scan would.
        v.clear();
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateSec);
        cr.update(u, v, null, null);
        return u;
    }

    /**
     * Returns the first TextView whose whole text equals s, or null. findViewsWithText also
     * matches partial, case-insensitive text, so the equals check drops a view that only contains
     * s.
     */
    static TextView text(Activity a, String s) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    /** Opens the library the way the app does: the downloads screen's button. */
    LibraryActivity openFromDownloads() {
        DownloadsActivity d = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // If no view shows the open_library text, text() returns null and this click throws.
        text(d, app.getString(R.string.open_library)).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // next activity itself.
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LibraryActivity.class, i).setup().get();
    }

    @Test
    public void listsDownloadsAndTapsOpenThePlayers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // The two dates are 100 seconds apart, which makes second.mp4 and song2.mp3 the newer file
        // of each pair.
        Uri v1 = insert(true, "Movies/VideoDownloader/", "first.mp4", 1_700_000_000L);
        insert(true, "Movies/VideoDownloader/", "second.mp4", 1_700_000_100L);
        Uri a1 = insert(false, "Music/VideoDownloader/", "song1.mp3", 1_700_000_000L);
        Uri a2 = insert(false, "Music/VideoDownloader/", "song2.mp3", 1_700_000_100L);

        LibraryActivity lib = openFromDownloads();
        // song1.mp3 is the signal to wait on. Once it shows, the other three names are checked
        // without further waiting.
        assertTrue(Loopback.await(() -> text(lib, "song1.mp3") != null, 5_000));
        for (String s : new String[] {"first.mp4", "second.mp4", "song2.mp3"}) assertNotNull(s, text(lib, s));

        ((View) text(lib, "first.mp4").getParent()).performClick();
        Intent play = shadowOf(lib).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(v1.toString(), play.getStringExtra("uri"));
        assertEquals("first.mp4", play.getStringExtra("title"));

        // Newest first: song1 is second in the queue of both audio tracks.
        ((View) text(lib, "song1.mp3").getParent()).performClick();
        Intent music = shadowOf(lib).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(Arrays.asList(a2.toString(), a1.toString()), music.getStringArrayListExtra("uris"));
        assertEquals(Arrays.asList("song2.mp3", "song1.mp3"), music.getStringArrayListExtra("titles"));
        // The -1 default keeps a missing extra from passing as a real index.
        assertEquals(1, music.getIntExtra("index", -1));
    }

    @Test
    public void emptyOrUngrantedLibraryShowsNoneAndAGrantReloadsAll() {
        // A camera video lies outside Movies: without the video permission it is not listed.
        insert(true, "DCIM/Camera/", "camera.mp4", 1_700_000_000L);
        LibraryActivity lib = openFromDownloads();
        // The wait is on the empty-audio text; the empty-video text is then checked at once.
        assertTrue(Loopback.await(() -> text(lib, app.getString(R.string.lib_no_audio)) != null, 5_000));
        assertNotNull(text(lib, app.getString(R.string.lib_no_videos)));
        assertNull(text(lib, "camera.mp4"));
        // The request must include READ_MEDIA_VIDEO; it may ask for more.
        assertTrue(Arrays.asList(shadowOf(lib).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_VIDEO));

        // The grant reloads the whole video collection.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // The shadow grants first so the activity's own checks see the permissions. The result is
        // then delivered by hand with the recorded request code and both permissions marked
        // granted.
        lib.onRequestPermissionsResult(shadowOf(lib).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // camera.mp4 in DCIM now lists, so the reload is not limited to the Movies folder.
        assertTrue(Loopback.await(() -> text(lib, "camera.mp4") != null, 5_000));
        // No audio rows exist, so the empty-audio text stays after the reload.
        assertNotNull(text(lib, app.getString(R.string.lib_no_audio)));
    }
}
