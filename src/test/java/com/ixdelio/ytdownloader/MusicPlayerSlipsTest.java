/*
 * Runs MusicPlayerActivity bound to a MusicPlaybackService instance built by Robolectric, with one
 * audio row inserted into the store and given a playable duration in the shadow media player. One
 * test turns the equalizer switch on and off and checks the service's mode, the "vd_eq" preset
 * pref, the service's private Equalizer and a freshly built service. The other two delete the
 * track through the overflow menu and check the toast, the store and the service queue. The first
 * deletes a present row, the second works against an empty store installed from
 * RecentlyDeletedTest.
 */
package com.ixdelio.ytdownloader;

import static com.ixdelio.ytdownloader.RecentlyDeletedTest.AUDIO;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.find;
import static com.ixdelio.ytdownloader.RecentlyDeletedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The equalizer switch and delete through MusicPlayerActivity bound to MusicPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerSlipsTest {

    private Application app;
    private MusicPlaybackService service;
    private Uri track;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicPlaybackService.class).create().get();
        // Binding by this component hands the activity this instance's binder, so the test reads
        // the same service the screen controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
        ContentValues v = new ContentValues();
        // The row sits under Music/VideoDownloader/ with an audio MIME type, the way the app saves
        // audio.
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/VideoDownloader/");
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        track = app.getContentResolver().insert(AUDIO, v);
        // A 180 000 ms (3 min) duration lets the shadow player prepare and play the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track), new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    /** Opens the player as the Downloads screen does and lets the playlist reach the service. */
    private MusicPlayerActivity open() {
        Intent i = new Intent(app, MusicPlayerActivity.class)
                .putStringArrayListExtra("uris", new ArrayList<>(List.of(track.toString())))
                .putStringArrayListExtra("titles", new ArrayList<>(List.of("song.mp3")))
                .putExtra("index", 0);
        MusicPlayerActivity act = Robolectric.buildActivity(MusicPlayerActivity.class, i).setup().get();
        // The 300 ms idle lets the playlist hand-off reach the service, and index 0 confirms it
        // arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, service.getIndex());
        return act;
    }

    /**
     * Only a shown Switch matches, so this finds the equalizer switch once its dialog is open.
     */
    private static Switch eqSwitch(View root) { return (Switch) find(root, v -> v instanceof Switch && v.isShown()); }

    @Test
    public void equalizerSwitchFromFreshStateTurnsCustomOnAndItStaysOn() throws Exception {
        MusicPlayerActivity act = open();
        View root = act.getWindow().getDecorView();
        assertTrue(service.isPlaying());
        // The equalizer control is found by its drawable resource id, not by text.
        find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_player_eq).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // From a fresh state the switch starts off.
        assertFalse(eqSwitch(root).isChecked());

        eqSwitch(root).setChecked(true);
        // On writes -2 to both the service and the "preset" pref; the getInt default of -1 makes a
        // missing key fail.
        assertEquals(-2, service.getEqMode());
        assertEquals(-2, app.getSharedPreferences("vd_eq", Context.MODE_PRIVATE).getInt("preset", -1));
        // Applied: the service's Equalizer is on (no getter; SDK 35 effects miss ShadowAudioEffect's registry).
        Field f = MusicPlaybackService.class.getDeclaredField("equalizer");
        f.setAccessible(true);
        assertTrue(((Equalizer) f.get(service)).getEnabled());
        // After 2 s of idle the switch is still on, so no delayed refresh turns it back off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(eqSwitch(root).isChecked());
        assertEquals(-2, service.getEqMode());
        // A new service (the app started again) keeps it on.
        assertEquals(-2, Robolectric.buildService(MusicPlaybackService.class).create().get().getEqMode());

        eqSwitch(root).setChecked(false);
        // Off writes -1; the default of 0 makes a missing key fail the check.
        assertEquals(-1, app.getSharedPreferences("vd_eq", Context.MODE_PRIVATE).getInt("preset", 0));
        assertFalse(eqSwitch(root).isChecked());
        assertFalse(((Equalizer) f.get(service)).getEnabled());
    }

    /** Menu, Delete, and yes in the confirmation. */
    private static void deleteFromMenu(MusicPlayerActivity act) {
        // The "⋮" text view opens the overflow menu.
        text(act.getWindow().getDecorView(), "⋮").performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 7 is checked to be Delete before it is clicked, so a reordered menu fails here
        // instead of running another action.
        assertEquals(act.getString(R.string.delete), menu.getListView().getAdapter().getItem(7));
        shadowOf(menu).clickOnItem(7);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the delete work the confirmation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingTheTrackRemovesItFromTheStoreAndTheQueueAndSaysFileDeleted() {
        MusicPlayerActivity act = open();
        deleteFromMenu(act);
        assertEquals(act.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        // The store holds no rows after the delete.
        try (Cursor c = app.getContentResolver().query(AUDIO, null, null, null, null)) { assertEquals(0, c.getCount()); }
        // The service queue drops the deleted track too.
        assertEquals(0, service.getCount());
    }

    @Test
    public void aDeleteThatRemovesNothingSaysSoAndKeepsTheTrack() {
        RecentlyDeletedTest.Store.install(); // an empty store: the track's row is already gone
        MusicPlayerActivity act = open();
        deleteFromMenu(act);
        // When the delete removes nothing, the toast reports failure instead of file_deleted.
        assertEquals(act.getString(R.string.failed_try_again), ShadowToast.getTextOfLatestToast());
        // The track stays queued in the service.
        assertEquals(1, service.getCount());
    }
}
