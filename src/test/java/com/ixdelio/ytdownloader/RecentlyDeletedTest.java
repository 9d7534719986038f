/*
 * Drives RecentlyDeletedActivity against Store, an in-memory SQLite provider registered under the
 * media authority, so every resolver call the activity makes lands in one table. add() and trash()
 * seed rows directly. When the activity asks for consent, Store.call() records the method, values
 * and URIs and returns a PendingIntent; consent() then acts as the system dialog, applying that
 * recorded change and delivering the activity result. Store's static fields carry each request
 * from call() to consent(), so consent() must follow the click that raised it, and setUp() resets
 * them through install() before every test.
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** RecentlyDeletedActivity lists trashed media; restore, delete forever, delete all. */
@RunWith(RobolectricTestRunner.class)
public class RecentlyDeletedTest {

    /**
     * Path segment 1 of these collection URIs is the media kind, "video" or "audio", which
     * Store.where() and insert() use to keep both collections in one table.
     */
    static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI, AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Seconds in a day; expiries are epoch seconds like date_added, so now + DAY expires a day
     * from now.
     */
    static final long DAY = 86400;

    /**
     * Stand-in for the system MediaProvider (Robolectric's fake has no call() and ignores
     * IS_TRASHED): rows per collection, trashed rows hidden unless QUERY_ARG_MATCH_TRASHED asks,
     * and the consent requests of createTrashRequest/createDeleteRequest, recorded for consent().
     */
    public static class Store extends ContentProvider {
        /**
         * The last consent request seen by call(); static so consent() can read it without a
         * handle on the provider instance Robolectric creates.
         */
        static String method;
        static final List<Uri> uris = new ArrayList<>();
        static ContentValues values;
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match the MediaStore ones, so ContentValues built with MediaColumns
            // constants map straight onto columns; is_trashed defaults to 0, so a fresh insert is
            // not trashed.
            db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _display_name TEXT,"
                    + " relative_path TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER,"
                    + " date_expires INTEGER, is_trashed INTEGER DEFAULT 0)");
            return true;
        }

        private static String where(Uri u, String sel) {
            String w = "kind='" + u.getPathSegments().get(1) + "'";
            if (u.getPathSegments().size() > 3) w += " AND _id=" + ContentUris.parseId(u);
            return sel == null ? w : w + " AND (" + sel + ")";
        }

        @Override public Cursor query(Uri u, String[] proj, Bundle a, CancellationSignal c) {
            // Bundle.EMPTY lets a null bundle read as having no keys; an absent match key then
            // reads as 0, which is neither MATCH_INCLUDE nor MATCH_ONLY, so trashed rows stay
            // hidden by default.
            if (a == null) a = Bundle.EMPTY;
            int m = a.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED);
            String w = where(u, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION));
            if (m != MediaStore.MATCH_INCLUDE) w += m == MediaStore.MATCH_ONLY ? " AND is_trashed=1" : " AND is_trashed=0";
            return db.query("files", proj, w, a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                    null, null, a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
        }

        /**
         * Packs its arguments into a Bundle so they pass the same kind, id and trashed filtering;
         * with no match key set, this form never returns trashed rows.
         */
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String order) {
            Bundle a = new Bundle();
            a.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
            a.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
            a.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order);
            return query(u, proj, a, null);
        }

        @Override public Uri insert(Uri u, ContentValues v) {
            v = new ContentValues(v);
            v.put("kind", u.getPathSegments().get(1));
            if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
            return ContentUris.withAppendedId(u, db.insert("files", null, v));
        }

        /**
         * Unlike query, update and delete add no trashed filter, so consent() can restore or
         * remove rows that are trashed.
         */
        @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return db.update("files", v, where(u, sel), args); }

        @Override public int delete(Uri u, String sel, String[] args) { return db.delete("files", where(u, sel), args); }

        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Each row's bytes live in a cache file named after its id, which is where add()
            // writes a row's content.
            File f = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(u));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri u) { return null; }

        /**
         * Takes the place of the provider call behind a trash or delete consent request. It keeps
         * the method name, the "content_values" extra and the URIs in "clip_data", replacing any
         * earlier request. It returns a PendingIntent under "result"; the activity launches it,
         * and consent() finds it as the last intent-sender request.
         */
        @Override public Bundle call(String m, String arg, Bundle extras) {
            method = m;
            values = extras.getParcelable("content_values");
            uris.clear();
            ClipData clip = extras.getParcelable("clip_data");
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            Bundle out = new Bundle();
            out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("test.MEDIA_CONSENT"), PendingIntent.FLAG_IMMUTABLE));
            return out;
        }

        static void install() {
            // The request fields are static and would carry over between tests, so they are
            // cleared before the provider is registered under MediaStore.AUTHORITY.
            method = null; values = null; uris.clear();
            Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        }
    }

    /** A saved file in the store, as a download leaves it (name, folder, type, bytes). */
    static Uri add(Uri collection, String folder, String name, String mime, long dateAdded) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, 4);
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        Uri u = cr.insert(collection, v);
        // Writes four bytes through openFile, matching the SIZE of 4 stored above.
        try (OutputStream out = cr.openOutputStream(u)) { out.write(new byte[] {0, 0, 0, 24}); }
        return u;
    }

    /**
     * Marks a row trashed with an expiry straight in the store, with no consent request, so the
     * activity starts with items already in the bin.
     */
    static void trash(Uri u, long expires) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.IS_TRASHED, 1);
        v.put(MediaStore.MediaColumns.DATE_EXPIRES, expires);
        RuntimeEnvironment.getApplication().getContentResolver().update(u, v, null, null);
    }

    /** The system consent dialog answers: on OK the change is applied, as MediaProvider does. */
    static void consent(Activity a, String method, boolean ok) {
        assertEquals(method, Store.method);
        ShadowActivity.IntentSenderRequest r = shadowOf(a).getLastIntentSenderRequest();
        assertNotNull(r);
        // On OK the recorded URIs are changed as the system would: deleted for a delete request,
        // otherwise updated with the recorded values; on cancel the loop runs over an empty list
        // and nothing changes.
        for (Uri u : ok ? Store.uris : new ArrayList<Uri>()) {
            if ("create_delete_request".equals(method)) a.getContentResolver().delete(u, null, null);
            else a.getContentResolver().update(u, Store.values, null, null);
        }
        // Cleared so a later consent() for the same method fails unless a new request arrives.
        Store.method = null;
        shadowOf(a).callOnActivityResult(r.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    static int count(Uri collection, int match) {
        Bundle a = new Bundle();
        a.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, match);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(collection, null, a, null)) { return c.getCount(); }
    }

    /**
     * Depth-first, parent before children, returning the first view the predicate accepts; a
     * predicate that always answers false visits the whole tree, which texts() relies on.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View text(View root, String s) {
        return find(root, v -> v instanceof TextView && v.isShown() && s.contentEquals(((TextView) v).getText()));
    }

    /** Texts of the shown TextViews, in tree order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        find(v, x -> { if (x instanceof TextView && x.isShown()) out.add(((TextView) x).getText().toString()); return false; });
        return out;
    }

    private static void click(View root, String title, String action) {
        // The row is taken as the grandparent of the title TextView and the action is searched
        // only inside it, so the click hits that row's own button rather than the same label in
        // another row.
        ViewGroup row = (ViewGroup) text(root, title).getParent().getParent();
        text(row, action).performClick();
    }

    @Before
    public void setUp() { Store.install(); }

    @Test
    public void listsTrashedItemsSoonestFirstThenRestoresDeletesForeverAndDeletesAll() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Uri a = add(VIDEO, "Movies/VideoDownloader/", "clip_a.mp4", "video/mp4", now);
        Uri b = add(AUDIO, "Music/VideoDownloader/", "song_b.m4a", "audio/mp4", now);
        Uri c = add(VIDEO, "Movies/VideoDownloader/", "clip_c.mp4", "video/mp4", now);
        add(VIDEO, "Movies/VideoDownloader/", "kept.mp4", "video/mp4", now);
        // Expiries are b at one day, c at two and a at three, so soonest first the list must read
        // song_b, clip_c, clip_a.
        trash(a, now + 3 * DAY); trash(b, now + DAY); trash(c, now + 2 * DAY);

        RecentlyDeletedActivity act = Robolectric.buildActivity(RecentlyDeletedActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        List<String> t = texts(root);
        assertFalse(t.contains("kept.mp4"));
        assertTrue(t.indexOf("song_b.m4a") >= 0 && t.indexOf("song_b.m4a") < t.indexOf("clip_c.mp4") && t.indexOf("clip_c.mp4") < t.indexOf("clip_a.mp4"));

        click(root, "clip_a.mp4", act.getString(R.string.trash_restore));
        // The restore request carries IS_TRASHED 0; this is checked before consent applies it.
        assertEquals(0, Store.values.getAsInteger(MediaStore.MediaColumns.IS_TRASHED).intValue());
        consent(act, "create_trash_request", true);
        assertEquals(act.getString(R.string.trash_restored), ShadowToast.getTextOfLatestToast());
        assertFalse(texts(root).contains("clip_a.mp4"));
        // clip_a is untrashed again, so the untrashed videos are clip_a and kept.mp4: 2.
        assertEquals(2, count(VIDEO, MediaStore.MATCH_EXCLUDE));

        click(root, "song_b.m4a", act.getString(R.string.trash_delete_forever));
        consent(act, "create_delete_request", true);
        assertEquals(act.getString(R.string.trash_perm_deleted), ShadowToast.getTextOfLatestToast());
        // song_b was removed outright, so even MATCH_INCLUDE finds no audio row.
        assertEquals(0, count(AUDIO, MediaStore.MATCH_INCLUDE));
        assertFalse(texts(root).contains("song_b.m4a"));

        text(root, act.getString(R.string.trash_delete_all)).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only clip_c is left in the bin, so the confirmation text is formatted with a count of 1.
        assertEquals(act.getString(R.string.trash_delete_all_body, 1), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the positive button issue its delete
        // request before Store.uris is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(c), Store.uris);
        consent(act, "create_delete_request", true);
        assertEquals(act.getString(R.string.trash_all_deleted), ShadowToast.getTextOfLatestToast());
        t = texts(root);
        assertTrue(t.contains(act.getString(R.string.trash_empty)));
        assertFalse(t.contains(act.getString(R.string.trash_delete_all)));
        // clip_c is gone for good, leaving clip_a and kept.mp4: 2.
        assertEquals(2, count(VIDEO, MediaStore.MATCH_INCLUDE));
    }
}
