package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MusicPlayerActivity with uris/titles/index drives MusicPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private static final int DUR = 60_000; // track length, except under the sleep timer
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> uris = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private MusicPlaybackService svc;
    private MusicPlayerActivity act;
    private MediaPlayer player; // the newest MediaPlayer the service made

    /** Opens the player as DownloadsActivity does; the service is built and bound for it. */
    private void open(int dur, int index, String... titles) {
        names.addAll(Arrays.asList(titles));
        for (int i = 0; i < titles.length; i++) {
            uris.add("content://media/external/audio/media/" + (i + 1));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uris.get(i))),
                    new ShadowMediaPlayer.MediaInfo(dur, 0));
        }
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        svc = Robolectric.buildService(MusicPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlaybackService.class), svc.onBind(null));
        Intent i = new Intent(app, MusicPlayerActivity.class)
                .putStringArrayListExtra("uris", new ArrayList<>(uris))
                .putStringArrayListExtra("titles", new ArrayList<>(names)).putExtra("index", index);
        act = Robolectric.buildActivity(MusicPlayerActivity.class, i).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices(); // the shadow records the bind as a start too
        assertEquals(MusicPlaybackService.class.getName(), started.getComponent().getClassName());
        svc.onStartCommand(started, 0, 1);
        run(300); // the playlist is handed over 100 ms after the bind
        assertTrue(svc.isPlaying());
    }

    private static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void playing(int index) {
        assertEquals(index, svc.getIndex());
        assertTrue("track " + index + " plays", svc.isPlaying());
    }

    private View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private void click(int drawable) {
        find(act.getWindow().getDecorView(), v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable d && d.getBitmap() != null
                && shadowOf(d).getCreatedFromResId() == drawable).performClick();
        run(0);
    }

    private View text(String t) {
        return find(act.getWindow().getDecorView(), v -> v instanceof TextView && t.equals(((TextView) v).getText().toString()));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9102);
    }

    /** Sends the notification's action i as the system would and delivers it to the service. */
    private void tap(int i) throws Exception {
        notification().actions[i].actionIntent.send();
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        run(0);
    }

    private SharedPreferences prefs(String name) { return app.getSharedPreferences(name, Context.MODE_PRIVATE); }

    @Test
    public void playlistPlaysAndATrackEndFollowsTheRepeatMode() {
        open(DUR, 1, "A", "B", "C");
        playing(1);
        run(500);
        assertNotNull(text("B")); // the screen shows the title
        assertEquals("B", notification().extras.getString(Notification.EXTRA_TITLE));

        // Off (the default): the end of B plays C, the end of C stops at the end of the queue.
        run(DUR);
        playing(2);
        run(DUR);
        assertEquals(2, svc.getIndex());
        assertFalse(svc.isPlaying());
        assertFalse(prefs("vd_player").getBoolean("playing", true));
        assertNull(notification());

        // Repeat one: play again, and the end of C starts C anew.
        click(R.drawable.ic_player_repeat_one);
        assertEquals(2, svc.getRepeatMode());
        click(R.drawable.ic_player_play);
        assertTrue(svc.isPlaying());
        MediaPlayer before = player;
        run(DUR);
        playing(2);
        assertNotSame(before, player);

        // Shuffle sets repeat all: the end of the last track wraps to the first.
        click(R.drawable.ic_player_shuffle);
        assertEquals(1, svc.getRepeatMode());
        assertTrue(svc.getShuffleMode());
        run(DUR);
        playing(0);
    }

    @Test
    public void shuffleMovesOnlyUpcomingTracksAndSerialRestoresTheOrder() {
        open(DUR, 1, "A", "B", "C", "D", "E");
        MediaPlayer current = player;
        click(R.drawable.ic_player_shuffle);
        List<String> shuffled = svc.getUris();
        assertEquals(uris.subList(0, 2), shuffled.subList(0, 2));
        assertEquals(new java.util.HashSet<>(uris.subList(2, 5)), new java.util.HashSet<>(shuffled.subList(2, 5)));
        for (int i = 0; i < 5; i++) assertEquals(names.get(uris.indexOf(shuffled.get(i))), svc.getTitles().get(i));
        playing(1);
        assertSame(current, player); // B keeps playing

        run(DUR); // B ends: the next in shuffled order
        playing(2);
        String now = svc.getUris().get(2);
        click(R.drawable.ic_player_serial);
        assertFalse(svc.getShuffleMode());
        assertEquals(0, svc.getRepeatMode());
        assertEquals(uris, svc.getUris());
        assertEquals(Arrays.asList("A", "B", "C", "D", "E"), svc.getTitles());
        assertEquals(now, svc.getUris().get(svc.getIndex()));
        assertTrue(svc.isPlaying());
    }

    @Test
    public void notificationActionsControlTheService() throws Exception {
        open(DUR, 0, "A", "B", "C");
        Notification n = notification();
        assertEquals(4, n.actions.length);
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        tap(1); // toggle: pause
        assertFalse(svc.isPlaying());
        assertEquals(app.getString(R.string.notif_resume), notification().actions[1].title.toString());
        tap(1); // toggle: resume
        playing(0);
        assertEquals(app.getString(R.string.notif_pause), notification().actions[1].title.toString());

        tap(2); // next
        playing(1);
        tap(0); // prev early in a track: the previous track
        playing(0);
        tap(0); // prev at the first track wraps to the last
        playing(2);
        run(5000);
        tap(0); // prev more than 3 s in: the same track from its start
        playing(2);
        assertTrue(svc.getPosition() < 1000);
        tap(2); // next at the last track wraps to the first
        playing(0);

        tap(3); // stop
        assertFalse(svc.hasTrack());
        assertFalse(svc.isPlaying());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertNull(notification());
        assertTrue(prefs("vd_player").getAll().isEmpty());
    }

    private AlertDialog menu(int item) {
        text("⋮").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        run(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sleepTimerSpeedAndAddToPlaylist() {
        open(10 * 60_000, 0, "A", "B");

        // Sleep timer, 5 minutes: playback pauses when it fires, not before.
        shadowOf(menu(4)).clickOnItem(1);
        assertEquals(app.getString(R.string.sleep_timer_set, 5), ShadowToast.getTextOfLatestToast());
        assertEquals(5, svc.getSleepMinutesRemaining());
        run(5 * 60_000 - 1000);
        playing(0);
        run(1000);
        assertEquals(0, svc.getIndex());
        assertFalse(svc.isPlaying());

        // Speed 1.5x: stored, kept in prefs for the next service, preselected in the dialog.
        shadowOf(menu(2)).clickOnItem(4);
        assertEquals(1.5f, svc.getSpeed(), 0.001f);
        assertEquals(1.5f, prefs("vd_player").getFloat("speed", 1f), 0.001f);
        assertEquals(1.5f, Robolectric.buildService(MusicPlaybackService.class).create().get().getSpeed(), 0.001f);
        assertEquals(4, menu(2).getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Add to playlist: added once, then already there.
        menu(0);
        assertEquals(app.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(uris.get(0), prefs("vd_playlist").getString("uris", ""));
        assertEquals("A", prefs("vd_playlist").getString("titles", ""));
        menu(0);
        assertEquals(app.getString(R.string.already_in_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(uris.get(0), prefs("vd_playlist").getString("uris", ""));
    }
}
