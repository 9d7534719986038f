/*
 * Tests the Downloads screen's list of completed items, built from the fake MediaStore that
 * `RecentlyDeletedTest.Store` installs. Only files under the app's VideoDownloader folders are
 * listed, newest first, and new saves are picked up by a poll. Tapping a video opens the video
 * player with one URI. Tapping audio opens the music player with a list of URIs and an index.
 * Deleting asks for confirmation, then the system trash consent; only a granted consent removes
 * the row and shows a banner whose link opens Recently deleted.
 */
package com.ixdelio.ytdownloader;

import static com.ixdelio.ytdownloader.RecentlyDeletedTest.AUDIO;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.VIDEO;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.add;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.consent;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.find;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.text;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The Downloads screen's completed list, play and delete to trash with the Recently deleted link. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    /**
     * Installs the fake store and grants the media read permissions the screen needs before it
     * queries.
     */
    @Before
    public void setUp() {
        RecentlyDeletedTest.Store.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * Taps a row's trash glyph, checks that the dialog uses the one-video wording, confirms, and
     * idles the main looper so the trash request goes out.
     */
    private static void tapDeleteAndConfirm(DownloadsActivity act, View row) {
        text(row, "🗑").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.del_trash_body_video, 1), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedItemsPlayAndDeleteMovesToTrashWithLinkToRecentlyDeleted() throws Exception {
        // In seconds, the unit of the date values given to `add`.
        long now = System.currentTimeMillis() / 1000;
        // The video is a minute older than the song; other.mp4 is outside the app's folders and
        // must not be listed.
        Uri video = add(VIDEO, "Movies/VideoDownloader/", "clip_one.mp4", "video/mp4", now - 60);
        Uri song = add(AUDIO, "Music/VideoDownloader/", "song_two.m4a", "audio/mp4", now);
        add(VIDEO, "Movies/Other/", "other.mp4", "video/mp4", now);

        DownloadsActivity act = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        assertTrue(Loopback.await(() -> texts(root).contains("clip_one.mp4"), 5000));
        List<String> t = texts(root);
        // The newer song comes before the older clip.
        assertTrue(t.indexOf("song_two.m4a") >= 0 && t.indexOf("song_two.m4a") < t.indexOf("clip_one.mp4"));
        assertFalse(t.contains("other.mp4"));
        // A download saved while the screen is open shows up within the poller's 3 s check.
        add(VIDEO, "Movies/VideoDownloader/", "clip_new.mp4", "video/mp4", now + 1);
        // Just over the poller's 3 s interval, so one poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(Loopback.await(() -> texts(root).contains("clip_new.mp4"), 5000));

        // Each row is tagged with its item's content URI string.
        View row = find(root, v -> video.toString().equals(v.getTag()));
        row.performClick();
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.toString(), play.getStringExtra("uri"));
        assertEquals("clip_one.mp4", play.getStringExtra("title"));
        find(root, v -> song.toString().equals(v.getTag())).performClick();
        play = shadowOf(act).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(List.of(song.toString()), play.getStringArrayListExtra("uris"));
        assertEquals(0, play.getIntExtra("index", -1));

        // The system dialog cancelled: nothing moves, no banner.
        String moved = act.getString(R.string.del_moved, 1);
        // The request marks the video as trashed, but the denied consent leaves no banner.
        tapDeleteAndConfirm(act, row);
        assertEquals(List.of(video), RecentlyDeletedTest.Store.uris);
        assertEquals(1, RecentlyDeletedTest.Store.values.getAsInteger(MediaStore.MediaColumns.IS_TRASHED).intValue());
        consent(act, "create_trash_request", false);
        assertFalse(texts(root).contains(moved));

        // The second try is granted: the banner appears and the clip's row disappears, while the
        // song stays.
        tapDeleteAndConfirm(act, row);
        consent(act, "create_trash_request", true);
        assertTrue(texts(root).contains(moved));
        assertTrue(Loopback.await(() -> !texts(root).contains("clip_one.mp4"), 5000));
        assertTrue(texts(root).contains("song_two.m4a"));

        // The banner's link opens Recently deleted and removes the banner.
        text(root, act.getString(R.string.del_view)).performClick();
        assertNull(text(root, moved));
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(RecentlyDeletedActivity.class.getName(), open.getComponent().getClassName());
        // Built from the recorded intent; the trashed clip is listed there.
        RecentlyDeletedActivity trash = Robolectric.buildActivity(RecentlyDeletedActivity.class, open).setup().get();
        assertTrue(texts(trash.getWindow().getDecorView()).contains("clip_one.mp4"));
    }
}
