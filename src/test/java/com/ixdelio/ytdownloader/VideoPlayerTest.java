/*
 * Checks VideoPlayerActivity working with VideoPlaybackService over ShadowMediaPlayer. setUp
 * resets the shadow player, registers 60-second media for A and clears the "vd_video" preferences.
 * launch() builds a service, hands its binder to bindService and drains older start records. It
 * then builds the activity, replays its start intent into the service and runs the main looper for
 * 600 ms. Tests read state from the service and find views by walking the tree in preorder with
 * views().
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** VideoPlayerActivity plays a uri through VideoPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    static final String A = "content://media/external/video/media/41", B = "content://media/external/video/media/42";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<VideoPlayerActivity> ctl;
    VideoPlaybackService svc;

    @Before public void setUp() {
        ShadowMediaPlayer.resetStaticState();
        // Duration 60,000 ms and no preparation delay; the seek-bar test expects this duration as
        // the bar's max.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // commit writes at once, so nothing remembered by an earlier test can reach the
        // start-without-uri test.
        app.getSharedPreferences("vd_video", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Starts the player as the app does, runs the service with the start intent it sent, lets it bind. */
    VideoPlayerActivity launch(Intent i) {
        // A new service for every launch; any earlier instance is no longer reachable through svc.
        svc = Robolectric.buildService(VideoPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlaybackService.class), svc.onBind(null));
        // Drains start records left by earlier launches, so the loop below sees only this launch's
        // intents.
        while (shadowOf(app).getNextStartedService() != null) { }
        ctl = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
        // The bind is recorded among the starts too: run the one that carries the uri.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            if (s.hasExtra("uri")) svc.onStartCommand(s, 0, 1);
        // 600 ms of main-looper time lets the service prepare and start, and lets the activity's
        // scheduled work run.
        idle(600);
        return ctl.get();
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    Intent player(String uri, String title) {
        return new Intent(app, VideoPlayerActivity.class).putExtra("uri", uri).putExtra("title", title);
    }

    static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static <T extends View> T find(VideoPlayerActivity a, Class<T> c) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) if (c.isInstance(v)) return c.cast(v);
        return null;
    }

    /**
     * Exact text match with no visibility check, so a hidden view with the text is found too.
     */
    static TextView text(VideoPlayerActivity a, String s) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    @Test
    public void playsAndControlsSeekAndBackgroundReachTheService() {
        VideoPlayerActivity a = launch(player(A, "Clip A"));
        assertTrue(svc.isPlaying());
        assertEquals(VideoPlaybackService.STATE_PLAYING, svc.getState());
        TextView title = text(a, "Clip A");
        assertNotNull(title);

        // The play/pause button is first in the row of the seek bar.
        SeekBar seek = find(a, SeekBar.class);
        View play = ((ViewGroup) seek.getParent()).getChildAt(0);
        play.performClick();
        assertFalse(svc.isPlaying());
        play.performClick();
        assertTrue(svc.isPlaying());

        // The poller gave the bar the duration; a drag released at 30 s seeks the service there.
        assertEquals(60_000, seek.getMax());
        seek.setProgress(30_000);
        // setProgress alone only moves the bar; calling onStopTrackingTouch is what the activity
        // treats as a released drag.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(10);
        // The 500 ms tolerance leaves room for playback to move on after the seek.
        assertTrue("position " + svc.getPosition(), Math.abs(svc.getPosition() - 30_000) < 500);

        // Background button, then leaving the screen: the service goes foreground with bg_playing.
        ViewGroup top = (ViewGroup) title.getParent();
        // The background button is the view right after the title in the top bar.
        top.getChildAt(top.indexOfChild(title) + 1).performClick();
        assertTrue(svc.isBackgroundMode());
        assertEquals(app.getString(R.string.bg_on), ShadowToast.getTextOfLatestToast());
        // Pausing the activity with background mode on moves the service to the foreground with
        // its notification.
        ctl.pause();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(app.getString(R.string.bg_playing), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Clip A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(svc.isPlaying());
        // Back on screen the notification goes.
        ctl.resume();
        assertTrue(shadowOf(svc).isForegroundStopped());

        // Play as audio, the last button of the top bar, opens the music player where the video was.
        top.getChildAt(top.getChildCount() - 1).performClick();
        Intent music = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), music.getComponent().getClassName());
        // The music player gets the position as an int extra, near 30,000 ms because playback went
        // on after the seek.
        assertTrue("position " + music.getIntExtra("position", 0), Math.abs(music.getIntExtra("position", 0) - 30_000) < 1000);
    }

    @Test
    public void playerErrorClosesWithToastAndUnsupportedShowsOverlay() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        // The error fires 1,000 ms into playback; the 1,500 ms idle below passes it.
        broken.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), broken);
        VideoPlayerActivity a = launch(player(B, "Broken"));
        assertTrue(svc.isPlaying());
        idle(1_500);
        assertEquals(VideoPlaybackService.STATE_ERROR, svc.getState());
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());

        // An unsupported format keeps the player open with the overlay instead.
        String c = "file:///sdcard/Movies/clip.xyz";
        ShadowMediaPlayer.MediaInfo odd = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        odd.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c), odd);
        a = launch(player(c, "Odd"));
        idle(1_500);
        assertEquals(VideoPlaybackService.STATE_UNSUPPORTED, svc.getState());
        assertFalse(a.isFinishing());
        TextView overlay = text(a, app.getString(R.string.player_unsupported) + "\n"
                + app.getString(R.string.player_unsupported_detail, "xyz (1/-1010)"));
        assertNotNull(overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void startWithoutUriPlaysTheRememberedVideoOrCloses() {
        // With no uri and nothing remembered, the activity closes with player_no_track.
        VideoPlayerActivity none = launch(new Intent(app, VideoPlayerActivity.class));
        assertTrue(none.isFinishing());
        assertEquals(app.getString(R.string.player_no_track), ShadowToast.getTextOfLatestToast());

        launch(player(A, "Clip A"));
        // Destroys the first activity; the next launch builds a new service, so Clip A must come
        // from state kept outside that service instance.
        ctl.pause().stop().destroy();
        // The notification opens the player without extras: it plays what the service remembered.
        VideoPlayerActivity again = launch(new Intent(app, VideoPlayerActivity.class));
        assertFalse(again.isFinishing());
        assertTrue(svc.isPlaying());
        assertNotNull(text(again, "Clip A"));
    }
}
