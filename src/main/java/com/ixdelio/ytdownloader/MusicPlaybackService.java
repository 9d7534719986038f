/*
 * Runs music playback as a bound Android service that can go to the foreground. The UI loads a
 * queue of URI strings with parallel titles. Each track gets a new MediaPlayer that is prepared
 * asynchronously and started in onPrepared once audio focus is granted. A MediaSession and a
 * media-style notification show the current title, play state and position. Their buttons come
 * back through the session callback or onStartCommand to the same play, pause, next, prev and stop
 * methods. Repeat, shuffle, speed, a sleep timer and a framework Equalizer on each player's audio
 * session sit on top, with settings kept in SharedPreferences, and public methods synchronize on
 * the service.
 */
package com.ixdelio.ytdownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Foreground service that owns background music playback.
 * The UI binds to this service and controls it through {@link LocalBinder}.
 */
public class MusicPlaybackService extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   AudioManager.OnAudioFocusChangeListener {

    /**
     * Handed back by onBind so a client in the same process can call getService and use the
     * service object directly.
     */
    public class LocalBinder extends Binder {
        public MusicPlaybackService getService() { return MusicPlaybackService.this; }
    }
    /**
     * Every bind receives this same instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Notification channel id, created in onCreate with low importance and used by
     * buildNotification.
     */
    private static final String CHANNEL = "vd_downloads";
    /**
     * Shared by startForeground and notificationManager.notify, so each update replaces the one
     * playback notification instead of adding another.
     */
    private static final int NOTIF_ID = 9102;
    /**
     * Carried by the notification's PendingIntents and dispatched in onStartCommand.
     */
    public static final String ACTION_TOGGLE = "com.ixdelio.ytdownloader.MUSIC_TOGGLE";
    public static final String ACTION_NEXT = "com.ixdelio.ytdownloader.MUSIC_NEXT";
    public static final String ACTION_PREV = "com.ixdelio.ytdownloader.MUSIC_PREV";
    public static final String ACTION_STOP = "com.ixdelio.ytdownloader.MUSIC_STOP";

    /**
     * Current player. playIndex replaces it for every track, and it is null after releasePlayer,
     * so most callers check it for null first.
     */
    private MediaPlayer mp;
    private MediaSession mediaSession;
    /**
     * Queue of track URI strings. titles stays parallel to it: setPlaylist pads it with empty
     * strings, and removal, shuffle and restore always change both lists together.
     */
    private final List<String> uris = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Slot in uris of the current track, or -1 when nothing is loaded, both at start and after
     * stopPlayback.
     */
    private int index = -1;
    /**
     * True from prepareAsync until onPrepared or onError. play and setSpeed leave the player alone
     * while it is set.
     */
    private boolean preparing = false;

    private AudioManager audioManager;
    /**
     * Built on the first requestFocus and reused, so abandonFocus gives up the same request.
     */
    private android.media.AudioFocusRequest focusRequest;
    /**
     * Set when focus is lost during playback, so the next AUDIOFOCUS_GAIN resumes only playback
     * that the loss interrupted.
     */
    private boolean resumeOnFocus = false;

    /**
     * Start offset in milliseconds waiting for onPrepared, with -1 meaning none. playIndex clears
     * it, so a caller must set it after the track is chosen.
     */
    private int pendingSeekMs = -1;

    private NotificationManager notificationManager;

    // EQ state
    private int eqPreset = -1; // -1 = off, -2 = custom, otherwise preset index

    // Android framework EQ bound to the player's audio session
    private Equalizer equalizer;
    /**
     * Audio session id that the current equalizer was built for in applyEqLocked, with 0 meaning
     * none. When it differs from the player's session, applyEqLocked rebuilds the equalizer.
     */
    private int eqSession = 0;
    private short[] eqCustomLevels = null; // millibel per band; used when eqPreset == -2
    /**
     * setEqEnabled reads this to decide which mode to turn back on.
     */
    private int eqLastMode = -1;           // last non-off EQ mode (tracks EQ_CUSTOM = -2)

    // Key of the preset the user last picked, so reopening the EQ sheet can
    // restore that same preset instead of starting blank.
    private String eqSelectedKey = null;

    // Repeat mode: 0 = off (play the queue once, then stop), 1 = repeat all
    // (loop the whole playlist), 2 = repeat one (loop the current track).
    private int repeatMode = 0;

    // Shuffle: randomizes the order of UPCOMING tracks (everything after the
    // track currently playing). A snapshot of the original queue is kept so
    // turning shuffle off can restore it, re-anchored to whatever track is
    // currently playing.
    private boolean shuffleMode = false;
    /**
     * Copies of uris and titles taken when shuffle turns on. setPlaylist, stopPlayback and turning
     * shuffle off each reset them to null.
     */
    private ArrayList<String> shuffleSnapshotUris = null;
    private ArrayList<String> shuffleSnapshotTitles = null;

    // Playback speed (0.5x .. 2.0x, persisted)
    private float speed = 1f;

    // Sleep timer
    private final Handler sleepHandler = new Handler();
    /**
     * Pending timer callback, kept so a new timer or stopPlayback can cancel it.
     */
    private Runnable sleepRunnable = null;
    /**
     * Wall-clock time from System.currentTimeMillis at which the timer fires, 0 when none is set.
     * getSleepMinutesRemaining reads it.
     */
    private long sleepEndMs = 0;

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * Restores persisted settings before any client can use them. Each read sits in its own try,
     * so one bad key leaves the other keys and their defaults intact.
     */
    @Override public void onCreate() {
        super.onCreate();
        com.ixdelio.ytdownloader.LocaleHelper.apply(this); // Apply the saved app language
        // Restore EQ preset from prefs
        try { eqPreset = getSharedPreferences("vd_eq", MODE_PRIVATE).getInt("preset", -1); } catch (Throwable ignored) {}
        // Restore lastMode + custom levels
        try{ eqLastMode = getSharedPreferences("vd_eq", MODE_PRIVATE).getInt("lastMode", -1); }catch(Throwable ignored){}
        // Custom levels are stored as comma-separated millibel shorts, as setEqBandLevel and
        // setEqCustomLevels write them; "0,300,-200" becomes {0, 300, -200}.
        try{
            String savedLevels = getSharedPreferences("vd_eq", MODE_PRIVATE).getString("customLevels", null);
            if (savedLevels!=null && !savedLevels.isEmpty()) {
                String[] parts = savedLevels.split(",");
                short[] arr = new short[parts.length];
                for (int i=0;i<parts.length;i++){
                    // A malformed entry becomes 0, which is flat for that band, so the array keeps
                    // one slot per stored value.
                    try{ arr[i] = Short.parseShort(parts[i].trim()); }catch(Throwable ignored2){ arr[i]=0; }
                }
                // The length is not checked against the device here. applyEqLocked and
                // setEqBandLevel replace the array when it does not match the band count.
                eqCustomLevels = arr;
            }
        }catch(Throwable ignored){}
        try{
            eqSelectedKey = getSharedPreferences("vd_eq", MODE_PRIVATE).getString("presetKey", null);
        }catch(Throwable ignored){}

        // Restore repeat mode (0=off, 1=all, 2=one) across app launches
        try{ repeatMode = getSharedPreferences("vd_player", MODE_PRIVATE).getInt("repeat", 0); }catch(Throwable ignored){}
        // Only the flag is restored, not the snapshot. If restoreShuffleOrder runs with no
        // snapshot, it returns and leaves the queue as it is.
        try{ shuffleMode = getSharedPreferences("vd_player", MODE_PRIVATE).getBoolean("shuffle", false); }catch(Throwable ignored){}
        // Restore playback speed (0.5..2.0)
        try{ float sp = getSharedPreferences("vd_player", MODE_PRIVATE).getFloat("speed", 1f); if(sp>=0.5f && sp<=2.0f) speed=sp; }catch(Throwable ignored){}

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs on every onCreate; creating a channel whose id already exists is allowed and only
        // updates its name.
        try{ notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)); }catch(Throwable ignored){}

        // MediaSession: routes media buttons, notification controls and
        // lock-screen controls to this service.
        try{
            // If the session cannot be created, mediaSession stays null. Every later use checks
            // for null, so playback still works without system media controls.
            mediaSession = new MediaSession(this, "SnaplyMusic");
            // Each callback forwards to the same synchronized method the UI calls, so session
            // buttons and the UI share one code path.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { play(); }
                @Override public void onPause() { pause(); }
                @Override public void onSkipToNext() { next(); }
                @Override public void onSkipToPrevious() { prev(); }
                @Override public void onStop() { stopPlayback(); }
            });
        }catch(Throwable th){ mediaSession=null; }
    }

    // ---- Public API used by the bound UI ----

    public synchronized void setPlaylist(List<String> u, List<String> t, int startIndex) {
        // A null or empty list is ignored and leaves the current queue and playback untouched.
        if (u==null||u.isEmpty()) return;
        // Loading a fresh queue invalidates any previous shuffle session
        shuffleMode=false; shuffleSnapshotUris=null; shuffleSnapshotTitles=null;
        // The persisted flag is reset too, so the next onCreate does not restore shuffle for a
        // queue that was never shuffled.
        try{ getSharedPreferences("vd_player", MODE_PRIVATE).edit().putBoolean("shuffle",false).apply(); }catch(Throwable ignored){}
        uris.clear(); titles.clear();
        uris.addAll(u);
        // Missing or short titles are padded with empty strings, so titles.get(index) is valid for
        // every URI.
        if (t!=null) titles.addAll(t);
        while (titles.size()<uris.size()) titles.add("");
        // Clamps the start slot: with 4 URIs, startIndex 10 becomes 3 and -2 becomes 0.
        index = Math.max(0, Math.min(startIndex, uris.size()-1));
        playIndex(index);
    }

    /**
     * Loads track i into a new player and returns before it is ready. onPrepared later applies
     * speed, starts playback and runs any pending seek. An out-of-range i does nothing.
     */
    public synchronized void playIndex(int i) {
        if (i<0||i>=uris.size()) return;
        index = i;
        // A seek meant for the previous track must not land on this one.
        pendingSeekMs = -1;
        // The old player and its equalizer are released before the new one is built.
        releasePlayer();
        preparing = true;
        try{
            mp = new MediaPlayer();
            // Keeps the CPU running during playback while the screen is off.
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(getApplicationContext(), Uri.parse(uris.get(index)));
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            // The player's audio session id already exists at this point, so the EQ preset or
            // custom curve is in place before any audio starts.
            try{ applyEqLocked(); }catch(Throwable ignored){}
            // The result arrives in onPrepared, or in onError on failure.
            mp.prepareAsync();
        }catch(Throwable th){
            // If building the player fails, no preparation is pending. The prefs and notification
            // below are still updated.
            preparing=false;
        }
        // Written whether or not setup succeeded, so readers of vd_player see the newly selected
        // index.
        savePrefs();
        updateNotification();
    }

    /**
     * Starts or resumes a prepared player only after audio focus is granted; without focus the
     * call does nothing. Each start also calls startForeground, which posts the notification with
     * its pause button.
     */
    public synchronized void play() {
        if (mp==null||preparing) return;
        if (!requestFocus()) return;
        try{
            mp.start();
            try{ if (mediaSession!=null) mediaSession.setActive(true); }catch(Throwable ignored){}
            startForeground(NOTIF_ID, buildNotification());
            try{ updateSession(); }catch(Throwable ignored){}
            savePrefs();
        }catch(Throwable ignored){}
    }
    public synchronized void pause() {
        if (mp==null) return;
        // Only a player that is actually playing is paused. The service stays in the foreground
        // while paused, and only stopPlayback, the end of the queue and errors leave it.
        try{ if (mp.isPlaying()) mp.pause(); }catch(Throwable ignored){}
        updateNotification();
        savePrefs();
    }
    public synchronized void toggle() { if (isPlaying()) pause(); else play(); }

    /**
     * Wraps from the last track to the first whatever repeatMode is.
     */
    public synchronized void next() {
        if (uris.isEmpty()) return;
        playIndex((index+1) % uris.size());
    }
    public synchronized void prev() {
        if (uris.isEmpty()) return;
        // More than 3 s into a track restarts it. Otherwise it steps back with wrap-around, so
        // index 0 of 5 gives (0-1+5)%5 = 4.
        if (getPosition()>3000) seekTo(0);
        else playIndex((index-1+uris.size())%uris.size());
    }
    /**
     * Sets where the current track should start, and zero or less cancels. A prepared player seeks
     * at once; during preparation onPrepared does the seek.
     */
    public synchronized void setStartPosition(int ms) {
        if (ms<=0){ pendingSeekMs=-1; return; }
        pendingSeekMs=ms;
        if (!preparing && mp!=null) {
            try{ seekTo(ms); }catch(Throwable ignored){}
            pendingSeekMs=-1;
        }
    }
    /**
     * Refreshes the session so system controls show the new position right away.
     */
    public synchronized void seekTo(int ms) {
        try{ if (mp!=null) mp.seekTo(ms); }catch(Throwable ignored){}
        try{ updateSession(); }catch(Throwable ignored){}
    }

    // ---- Repeat mode (off / repeat all / repeat one) ----
    public synchronized int getRepeatMode() { return repeatMode; }
    /**
     * Values outside 0..2 are ignored. Valid values are persisted and shown in the notification.
     */
    public synchronized void setRepeatMode(int m) {
        if (m<0||m>2) return;
        repeatMode = m;
        try{ getSharedPreferences("vd_player", MODE_PRIVATE).edit().putInt("repeat", repeatMode).apply(); }catch(Throwable ignored){}
        try{ updateNotification(); }catch(Throwable ignored){}
    }
    public synchronized int cycleRepeatMode() {
        // Cycles off, all, one, then off again: from 2, (2+1)%3 = 0.
        setRepeatMode((repeatMode+1)%3);
        return repeatMode;
    }

    // ---- Shuffle (randomize the order of upcoming tracks only, current track keeps position) ----
    /** Randomize the order of tracks AFTER the currently playing one; the portion
     *  up to and including the current track never changes. No-op if there are
     *  fewer than 2 upcoming tracks. */
    public synchronized void shuffleUpcoming() {
        // With no current track there is nothing to keep in place.
        if (index<0) return;
        int start = index+1;
        if (uris.size()-start<2) return;
        java.util.Random r = new java.util.Random();
        // Fisher-Yates over the tail only. i walks down from the last slot and j is drawn from
        // start..i, so no slot before start ever moves. With index 2 in a queue of 6, slots 3 to 5
        // are permuted, and each title moves with its URI.
        for (int i=uris.size()-1; i>start; i--){
            int j = start + r.nextInt(i-start+1);
            String tu = uris.get(i); String tt = titles.get(i);
            uris.set(i, uris.get(j)); titles.set(i, titles.get(j));
            uris.set(j, tu); titles.set(j, tt);
        }
    }
    public synchronized boolean getShuffleMode() { return shuffleMode; }
    /**
     * Turning shuffle on saves a snapshot and then shuffles; turning it off restores the snapshot.
     * The new state is persisted and returned.
     */
    public synchronized boolean toggleShuffleMode() {
        try{
            if (!shuffleMode) {
                // Taken before shuffleUpcoming so the order from before the shuffle can come back.
                shuffleSnapshotUris = new ArrayList<>(uris);
                shuffleSnapshotTitles = new ArrayList<>(titles);
                shuffleUpcoming();
                shuffleMode = true;
            } else {
                restoreShuffleOrder();
                shuffleMode = false;
                shuffleSnapshotUris = null;
                shuffleSnapshotTitles = null;
            }
            getSharedPreferences("vd_player", MODE_PRIVATE).edit().putBoolean("shuffle", shuffleMode).apply();
        }catch(Throwable ignored){}
        return shuffleMode;
    }
    /** Restore the queue order saved when shuffle was turned on, re-anchoring to the
     *  currently playing track (which keeps playing without interruption). Only
     *  snapshot tracks that are still in the queue are restored; tracks that are
     *  not in the snapshot are dropped. */
    private synchronized void restoreShuffleOrder() {
        // With no snapshot the queue is left as it is.
        if (shuffleSnapshotUris==null || shuffleSnapshotUris.isEmpty()) return;
        // Saved before the lists are rebuilt so the playing track can be found again.
        String currentUri = (index>=0 && index<uris.size()) ? uris.get(index) : null;
        ArrayList<String> newUris = new ArrayList<>();
        ArrayList<String> newTitles = new ArrayList<>();
        for (int i=0;i<shuffleSnapshotUris.size(); i++){
            String su = shuffleSnapshotUris.get(i);
            // Walks the snapshot in order and keeps only URIs still in the queue, taking their
            // titles from the snapshot. Snapshot A,B,C,D with current queue A,D,C becomes A,C,D.
            if (su!=null && uris.contains(su)) {
                newUris.add(su);
                newTitles.add(i<shuffleSnapshotTitles.size() ? shuffleSnapshotTitles.get(i) : "");
            }
        }
        // If none of the snapshot remains, the current order is kept instead of emptying the
        // queue.
        if (newUris.isEmpty()) return;
        uris.clear(); uris.addAll(newUris);
        titles.clear(); titles.addAll(newTitles);
        if (currentUri!=null) {
            // Points index at the same track in the new order. The player is not touched, so the
            // track keeps playing; with duplicate URIs indexOf takes the first match.
            int newIndex=uris.indexOf(currentUri);
            index = newIndex>=0 ? newIndex : Math.max(0, Math.min(index, uris.size()-1));
        } else {
            index = Math.max(0, Math.min(index, uris.size()-1));
        }
        savePrefs();
    }

    // ---- Playback speed (0.5x .. 2.0x) ---- applied via PlaybackParams
    public synchronized float getSpeed(){ return speed; }
    /**
     * Clamps to 0.5..2.0, so 3.0 becomes 2.0, and persists the value. A prepared player gets it at
     * once; a player still preparing gets it in onPrepared.
     */
    public synchronized void setSpeed(float s) {
        if (s<0.5f) s=0.5f;
        if (s>2.0f) s=2.0f;
        speed=s;
        try{ getSharedPreferences("vd_player", MODE_PRIVATE).edit().putFloat("speed", speed).apply(); }catch(Throwable ignored){}
        try{
            if (mp!=null && !preparing){
                PlaybackParams pp = new PlaybackParams();
                pp.setSpeed(speed);
                mp.setPlaybackParams(pp);
            }
        }catch(Throwable ignored){}
        try{ updateSession(); }catch(Throwable ignored){}
    }

    // ---- Sleep timer (minutes; 0 = cancel) ----
    public synchronized void setSleepTimerMinutes(int minutes) {
        try{
            // Any earlier timer is cancelled first, so at most one is pending, and minutes of 0 or
            // less only cancel.
            if (sleepRunnable!=null) sleepHandler.removeCallbacks(sleepRunnable);
            sleepRunnable=null; sleepEndMs=0;
            if (minutes>0) {
                // Minutes to milliseconds: 30 gives 1,800,000.
                long ms = minutes*60000;
                sleepEndMs = System.currentTimeMillis()+ms;
                sleepRunnable = new Runnable() {
                    @Override public void run() {
                        // Runs on the looper of the thread that created the service. pause is
                        // synchronized, and the fields are cleared under the same lock, so
                        // getSleepMinutesRemaining then reports 0.
                        try{ pause(); }catch(Throwable ignored){}
                        synchronized (MusicPlaybackService.this){ sleepRunnable=null; sleepEndMs=0; }
                    }
                };
                sleepHandler.postDelayed(sleepRunnable, ms);
            }
        }catch(Throwable ignored){}
    }
    public synchronized int getSleepMinutesRemaining() {
        try{
            if (sleepEndMs<=0) return 0;
            long left = sleepEndMs-System.currentTimeMillis();
            // Rounds up to whole minutes: 61 s left gives (61000+59999)/60000 = 2, and anything
            // under a minute reports 1.
            return left<=0 ? 0 : (int)((left+59999L)/60000L);
        }catch(Throwable t){ return 0; }
    }

    // ---- Queue management ----
    /** Remove a track from the queue. If it's the currently-playing index,
     *  playback advances to the next remaining track (only stops entirely if
     *  the queue becomes empty). */
    public synchronized void removeFromQueue(int i) {
        // An out-of-range i does nothing.
        if (i<0||i>=uris.size()) return;
        boolean wasCurrent = (i==index);
        // Both lists drop the same slot so they stay parallel.
        uris.remove(i);
        titles.remove(i);
        if (uris.isEmpty()) {
            // stopPlayback also clears shuffle state and the vd_player prefs, then stops the
            // service.
            stopPlayback();
            return;
        }
        if (wasCurrent) {
            // The track that moved into slot i plays next. Removing the last slot plays the new
            // last one, so removing index 4 of 5 plays 3.
            playIndex(Math.min(i, uris.size()-1));
        } else if (i<index) {
            // Removing an earlier track shifts the current one down by one; decrementing index
            // keeps it on the same song.
            index--;
        }
        savePrefs();
        updateNotification();
    }
    /**
     * Newlines separate records in the saved-playlist strings, so any inside a title become
     * spaces.
     */
    private String sanitizeTitle(String s) {
        if (s==null) return "";
        return s.replace('\n',' ').replace('\r',' ');
    }
    /** Append a track to the saved/persistent playlist (vd_playlist prefs).
     *  Returns false if it's a duplicate. Titles are stored in a parallel key
     *  joined by '\n'; sanitizeTitle guarantees titles never contain a newline,
     *  so getSavedPlaylistTitles() splits back in step with the URIs. */
    public synchronized boolean addToSavedPlaylist(String uri, String title) {
        try{
            if (uri==null || uri.isEmpty()) return false;
            // Duplicates are found by exact string comparison of URIs.
            List<String> savedUris = getSavedPlaylistUris();
            for (String u : savedUris) if (uri.equals(u)) return false;
            savedUris.add(uri);
            List<String> savedTitles = getSavedPlaylistTitles();
            while (savedTitles.size()<savedUris.size()-1) savedTitles.add("");
            savedTitles.add(sanitizeTitle(title));
            SharedPreferences.Editor e = getSharedPreferences("vd_playlist", MODE_PRIVATE).edit();
            e.putString("uris", joinLines(savedUris));
            e.putString("titles", joinLines(savedTitles));
            e.apply();
            return true;
        }catch(Throwable t){ return false; }
    }
    /**
     * Null items become empty lines so slots stay aligned.
     */
    private String joinLines(List<String> items){
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<items.size();i++){
            if (i>0) sb.append('\n');
            sb.append(items.get(i)==null?"":items.get(i));
        }
        return sb.toString();
    }
    /** Saved/persistent playlist URIs, in stored order. */
    public synchronized List<String> getSavedPlaylistUris() {
        // Empty lines are skipped, so an empty stored string gives an empty list.
        List<String> out = new ArrayList<>();
        try{
            String s = getSharedPreferences("vd_playlist", MODE_PRIVATE).getString("uris","");
            if (s!=null && !s.isEmpty()){
                for (String line : s.split("\n")) if (!line.isEmpty()) out.add(line);
            }
        }catch(Throwable ignored){}
        return out;
    }
    /** Saved playlist track titles, in stored order (parallel to the URIs). */
    public synchronized List<String> getSavedPlaylistTitles() {
        List<String> out = new ArrayList<>();
        try{
            String s = getSharedPreferences("vd_playlist", MODE_PRIVATE).getString("titles","");
            if (s!=null && !s.isEmpty()){
                // Empty lines are kept here, since each title pairs with a URI by its slot.
                for (String line : s.split("\n")) out.add(line);
            }
        }catch(Throwable ignored){}
        return out;
    }
    /** Replace the current playback queue with the saved/persistent playlist
     *  and start from the first track. Returns false if the playlist is empty. */
    public synchronized boolean playSavedPlaylist() {
        try{
            List<String> u = getSavedPlaylistUris();
            if (u.isEmpty()) return false;
            List<String> t = getSavedPlaylistTitles();
            // Goes through setPlaylist, so shuffle is reset and playback starts at the first saved
            // track.
            setPlaylist(u, t, 0);
            return true;
        }catch(Throwable ignored){ return false; }
    }

    /**
     * In milliseconds, and 0 when there is no player.
     */
    public synchronized int getPosition() { return mp!=null? mp.getCurrentPosition():0; }
    public synchronized int getDuration() { return mp!=null? mp.getDuration():0; }
    /**
     * An exception from the player reads as not playing.
     */
    public synchronized boolean isPlaying() { try{ return mp!=null&&mp.isPlaying(); }catch(Throwable t){ return false;  } }
    public synchronized boolean hasTrack() { return index>=0&&index<uris.size(); }
    public synchronized String getTitle() { return index>=0&&index<titles.size()? titles.get(index):""; }
    public synchronized int getIndex() { return index; }
    public synchronized int getCount() { return uris.size(); }
    /**
     * Copies, so changes made by the caller do not reach the queue.
     */
    public synchronized List<String> getTitles() { return new ArrayList<>(titles); }
    public synchronized List<String> getUris() { return new ArrayList<>(uris); }

    /**
     * Full teardown: it cancels the sleep timer, leaves the foreground, ends the session, gives up
     * focus, releases the player, empties the queue and stops the service.
     */
    public synchronized void stopPlayback() {
        try{ if (sleepRunnable!=null) sleepHandler.removeCallbacks(sleepRunnable); }catch(Throwable ignored){} sleepRunnable=null; sleepEndMs=0;
        try{ stopForeground(true); }catch(Throwable ignored){}
        try{ if (mediaSession!=null) mediaSession.setActive(false); }catch(Throwable ignored){}
        abandonFocus();
        releasePlayer();
        index=-1; uris.clear(); titles.clear();
        // Playback is fully stopped; clear shuffle state so a fresh queue starts unrandomized and persisted preference resets
        shuffleMode=false; shuffleSnapshotUris=null; shuffleSnapshotTitles=null;
        // Clears every key in vd_player, so repeat mode, speed, the shuffle flag and the last
        // title and index all fall back to their defaults in the next onCreate.
        try{ getSharedPreferences("vd_player", MODE_PRIVATE).edit().clear().apply(); }catch(Throwable ignored){}
        try{ stopSelf(); }catch(Throwable ignored){}
    }

    /**
     * The equalizer is tied to the player's audio session, so it is released first and eqSession
     * reset. The next applyEqLocked builds a new one for the new session.
     */
    private void releasePlayer() {
        // Release EQ first (if any) and reset its session id
        try { if (equalizer!=null) equalizer.release(); } catch (Throwable ignored) {}
        equalizer=null; eqSession=0;
        try{ if (mp!=null) mp.release(); }catch(Throwable ignored){}
        mp=null;
    }

    // ---- EQ public API ----
    // Exposes the device equalizer's capabilities to the UI.
    public synchronized String[] getEqPresetNames() {
        // ensureEqLocked creates an equalizer when a player exists, so this works even while the
        // EQ is off. With no player the result is empty.
        try{ ensureEqLocked();
        if (equalizer==null) return new String[0];
        short n = equalizer.getNumberOfPresets();
        String[] out = new String[n];
        for (short i=0;i<n;i++){ try{ out[i] = equalizer.getPresetName(i); }catch(Throwable t){ out[i]=""; } }
        return out;
        }catch(Throwable t){ return new String[0];
    }
    }

    public synchronized int getEqPreset() { return eqPreset; }
    /**
     * -1 (off) and -2 (custom) are stored as given, and only preset indices update eqLastMode. The
     * change is applied to the current player at once.
     */
    public synchronized void setEqPreset(int preset) {
        //track lastMode whenever a non-off preset is set
        if (preset >= 0) eqLastMode = preset;
        eqPreset = preset;
        try{ getSharedPreferences("vd_eq", MODE_PRIVATE).edit()
                .putInt("preset", eqPreset)
                .putInt("lastMode", eqLastMode)
                .apply(); }catch(Throwable ignored){}
        try{ applyEqLocked(); }catch(Throwable ignored){}
        try{ updateNotification(); }catch(Throwable ignored){}
    }

    /**
     * Returns the same value as getEqPreset.
     */
    public synchronized int getEqMode() { return eqPreset; }
    /** The preset key the user last applied ("custom" after a manual band
     *  change), or null if none was saved. Lets the reopened EQ sheet restore
     *  the same preset instead of always starting blank. */
    public synchronized String getEqSelectedKey() { return eqSelectedKey; }
    public synchronized void setEqSelectedKey(String key) {
        eqSelectedKey = key;
        try{ getSharedPreferences("vd_eq", MODE_PRIVATE).edit().putString("presetKey", eqSelectedKey).apply(); }catch(Throwable ignored){}
    }

    /**
     * Enabling only acts when the EQ is off, so a preset or custom mode already chosen is kept.
     * Disabling first saves the mode in eqLastMode so the next enable brings it back.
     */
    public synchronized void setEqEnabled(boolean enabled) {
        try{
            if (enabled){
                // If EQ is off, re-enable using lastMode so EQ remembers the user's last
                // selected non-off mode. A built-in preset index beyond the device's
                // preset count falls back to custom (-2).
                if (eqPreset<0 && eqPreset!=-2){
                    // Off (-1, a fresh state) or any stored mode below -2 falls back to custom.
                    int last = (eqLastMode>=-2 && eqLastMode!=-1) ? eqLastMode : -2;
                    // if lastMode references a built-in preset beyond current device, default to custom (-2)
                    if (last>=0){
                        int presetCount = getEqPresetNames().length;
                        if (last>=presetCount) last=-2;
                    }
                    eqPreset=last;
                    // when selecting custom curve and levels missing, start from a flat curve
                    if (eqPreset==-2 && (eqCustomLevels==null||eqCustomLevels.length==0)) {
                        // A new short array is all zeros, which is a flat curve.
                        eqCustomLevels = new short[Math.max(0,getEqBandCount())];
                    }
                }
            } else {
                // Turning OFF should remember non-off modes to lastMode
                if (eqPreset!=-1) eqLastMode = eqPreset;
                eqPreset=-1;
            }
            getSharedPreferences("vd_eq", MODE_PRIVATE).edit()
                .putInt("preset", eqPreset)
                .putInt("lastMode", eqLastMode)
                .apply();
            applyEqLocked();
            updateNotification();
        }catch(Throwable ignored){}
    }

    /**
     * 0 when no equalizer can be made, such as before any player exists.
     */
    public synchronized int getEqBandCount() {
        try{ ensureEqLocked();
        return equalizer!=null? equalizer.getNumberOfBands():0;
        }catch(Throwable t){ return 0;
    }
    }

    /** Returns [minMb, maxMb] in millibels (framework-specific). */
    public synchronized short[] getEqBandRange() {
        // Returns null when unavailable, where the other queries return empty arrays.
        try{ ensureEqLocked();
        return equalizer!=null? equalizer.getBandLevelRange():null;
        }catch(Throwable t){ return null;
    }
    }

    public synchronized int[] getEqBandCenterFreqsHz() {
        try{ ensureEqLocked();
        if (equalizer==null) return new int[0];
        short n = equalizer.getNumberOfBands();
        int[] out = new int[n];
        for (short i=0;i<n;i++){
            // Equalizer.getCenterFreq reports milliHertz, so dividing by 1000 gives Hz: 60000
            // becomes 60.
            try{ out[i]=equalizer.getCenterFreq(i)/1000; }catch(Throwable t){ out[i]=0; }
        }
        return out;
        }catch(Throwable t){ return new int[0];
    }
    }

    public synchronized short[] getEqBandLevels() {
        try{ ensureEqLocked();
        if (equalizer==null) return new short[0];
        short n = equalizer.getNumberOfBands();
        short[] out = new short[n];
        // Live values from the equalizer, reflecting whichever preset or curve is active.
        for (short i=0;i<n;i++){ try{ out[i]=equalizer.getBandLevel(i); }catch(Throwable t){ out[i]=0; } }
        return out;
        }catch(Throwable t){ return new short[0];
    }
    }

    /** Set a single band level (millibels, device range). */
    public synchronized boolean setEqBandLevel(int band, short mb) {
        // Changing one band switches to custom mode. A missing or wrong-length curve is first
        // seeded from the equalizer's current levels, so the other bands keep what the user hears
        // instead of dropping to flat.
        try{ ensureEqLocked();
        if (equalizer==null) return false;
        short n = equalizer.getNumberOfBands();
        if (band<0||band>=n) return false;
        if (eqCustomLevels==null||eqCustomLevels.length!=n) eqCustomLevels = getEqBandLevels();
        eqCustomLevels[band]=mb;
        eqPreset=-2;
        eqLastMode=-2;
        eqSelectedKey="custom";
        }catch(Throwable t){ return false;
        }
        // Stored as comma-separated millibels, the format onCreate parses back.
        try{
            StringBuilder sb=new StringBuilder();
            for (int i=0;i<eqCustomLevels.length;i++){
                if (i>0) sb.append(',');
                sb.append(eqCustomLevels[i]);
            }
            getSharedPreferences("vd_eq", MODE_PRIVATE).edit()
                    .putInt("preset", -2)
                    .putInt("lastMode",-2)
                    .putString("customLevels", sb.toString())
                    .putString("presetKey","custom") // persist the custom curve across app restarts
                    .apply();
        }catch(Throwable ignored){}
        // Enables the equalizer if needed and sets only this band instead of reapplying the whole
        // curve.
        try{ if (!equalizer.getEnabled()) equalizer.setEnabled(true); equalizer.setBandLevel((short) band, mb); }catch(Throwable ignored){}
        return true;
    }

    /** Set all bands at once (millibels, device range, in order). */
    public synchronized boolean setEqCustomLevels(short[] mb) {
        if (mb==null) return false;
        try{ ensureEqLocked();
        if (equalizer==null) return false;
        short n = equalizer.getNumberOfBands();
        // The array must match the band count exactly; on a mismatch it is rejected with no state
        // changed.
        if (mb.length!=n) return false;
        // Cloned so later changes to the caller's array do not alter the stored curve.
        eqCustomLevels = mb.clone();
        eqPreset=-2;
        eqLastMode=-2;
        }catch(Throwable t){ return false; }
        try{
            StringBuilder sb=new StringBuilder();
            for (int i=0;i<mb.length;i++){
                if (i>0) sb.append(',');
                sb.append(mb[i]);
            }
            getSharedPreferences("vd_eq", MODE_PRIVATE).edit()
                    .putInt("preset", -2)
                    .putInt("lastMode",-2)
                    .putString("customLevels", sb.toString())
                    .apply();
        }catch(Throwable ignored){}
        // applyEqLocked pushes every band to the equalizer.
        try{ applyEqLocked(); }catch(Throwable ignored){}
        return true;
    }

    /**
     * Creates an equalizer with priority 0 only when none exists and the player's session id is
     * not 0. It leaves eqSession at 0, so the next applyEqLocked sees a mismatch and replaces it
     * with one it tracks.
     */
    private void ensureEqLocked() {
        try{
            if (equalizer==null && mp!=null) {
                int session = mp.getAudioSessionId();
                if (session!=0) equalizer = new Equalizer(0, session);
            }
        }catch(Throwable th){ equalizer=null; /* EQ unavailable on this device/build */}
    }

    /**
     * Brings the equalizer in line with eqPreset for the current player.
     */
    private void applyEqLocked() {
        try{
            // Determine session id (stable per MediaPlayer)
            int session = (mp==null)?0:mp.getAudioSessionId();
            // If session changed, rebuild
            if (equalizer!=null && (session==0 || session!=eqSession)) {
                try{ equalizer.release(); }catch(Throwable ignored){}
                equalizer=null;
                eqSession=0;
            }
        // With the EQ off or no player, an existing equalizer is disabled but not released.
        if (mp==null || eqPreset==-1) { if (equalizer!=null) { try{ equalizer.setEnabled(false); }catch(Throwable ignored){} } return; }
        if (session==0) return;
        if (equalizer==null) { equalizer = new Equalizer(0, session); eqSession=session; }
        equalizer.setEnabled(true);
        if (eqPreset==-2) {
            short n = equalizer.getNumberOfBands();
            // A stored curve with the wrong band count is replaced with a flat one, so a 5-value
            // curve on a 6-band device becomes six zeros.
            if (eqCustomLevels==null||eqCustomLevels.length!=n) { eqCustomLevels = new short[n]; }
            for (short i=0;i<n;i++){ try{ equalizer.setBandLevel(i, eqCustomLevels[i]); }catch(Throwable ignored){} }
        } else {
            try{ equalizer.usePreset((short) eqPreset); }catch(Throwable ignored){}
        }
        }catch(Throwable th){ equalizer=null; eqSession=0; }
    }

    /**
     * Publishes the current title, play state, index and queue size to vd_player.
     */
    private void savePrefs() {
        try{
            SharedPreferences.Editor e = getSharedPreferences("vd_player", MODE_PRIVATE).edit();
            e.putString("currentTitle", getTitle());
            e.putBoolean("playing", isPlaying());
            e.putInt("index", index);
            e.putInt("total", uris.size());
            e.apply();
        }catch(Throwable ignored){}
    }

    /**
     * Asks for long-held AUDIOFOCUS_GAIN for music and returns whether it was granted. If the
     * request throws, playback goes ahead anyway.
     */
    private boolean requestFocus() {
        try{
            if (focusRequest==null) {
                focusRequest = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            }
            return audioManager.requestAudioFocus(focusRequest)== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }catch(Throwable t){ return true; }
    }
    /**
     * Uses the request-based call when a request was built, and the listener-based one otherwise.
     */
    private void abandonFocus() {
        try{
            if (focusRequest!=null) audioManager.abandonAudioFocusRequest(focusRequest);
            else audioManager.abandonAudioFocus(this);
        }catch(Throwable ignored){}
    }

    @Override public void onAudioFocusChange(int focusChange) {
        try{
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Records whether audio was playing before the pause, so only interrupted
                    // playback resumes.
                    resumeOnFocus = isPlaying(); pause(); break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking lowers the volume to 20% and keeps playing; the next GAIN restores
                    // full volume.
                    if (mp!=null) mp.setVolume(0.2f,0.2f); break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    try{ if (mp!=null) mp.setVolume(1f,1f); }catch(Throwable ignored){}
                    // The flag is cleared before play, so one gain resumes playback once.
                    if (resumeOnFocus) { resumeOnFocus=false; play(); }
                    break;
            }
        }catch(Throwable ignored){}
    }

    /**
     * Called when prepareAsync finishes. preparing is cleared first because play refuses to start
     * while it is set.
     */
    @Override public void onPrepared(MediaPlayer player) {
        preparing=false;
        // Reapply persisted playback speed to the fresh track
        try{ if (speed!=1.0f){ PlaybackParams pp=new PlaybackParams(); pp.setSpeed(speed); player.setPlaybackParams(pp); } }catch(Throwable ignored){}
        play();
        // Seeks after starting, and clears the pending value first so the seek runs once.
        if (pendingSeekMs>0) {
            int ms=pendingSeekMs; pendingSeekMs=-1;
            try{ seekTo(ms); }catch(Throwable ignored){}
        }
    }
    /**
     * Picks what follows a finished track according to repeatMode.
     */
    @Override public void onCompletion(MediaPlayer player) {
        // Repeat-one: replay the current track instead of advancing
        if (repeatMode==2 && index>=0 && index<uris.size()) {
            // Builds a new player for the same track, which runs the EQ and speed setup again.
            playIndex(index);
            return;
        }
        // Plays the next track if one remains, so repeat-all only matters at the end of the queue.
        if (index+1<uris.size()) { playIndex(index+1); return; }
        // End of queue: repeat-all wraps around instead of stopping
        if (repeatMode==1 && !uris.isEmpty()) { playIndex(0); return; }
        // End of the queue with repeat off drops focus, the session and the foreground, but the
        // player and queue stay loaded.
        abandonFocus();
        try{ if (mediaSession!=null) mediaSession.setActive(false); }catch(Throwable ignored){}
        try{ stopForeground(true); }catch(Throwable ignored){}
        try{ getSharedPreferences("vd_player", MODE_PRIVATE).edit().putBoolean("playing", false).apply(); }catch(Throwable ignored){}
    }
    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     * The queue does not advance, and the failed player stays until the next playIndex or
     * stopPlayback.
     */
    @Override public boolean onError(MediaPlayer player, int what, int extra) {
        preparing=false; abandonFocus();
        try{ if (mediaSession!=null) mediaSession.setActive(false); }catch(Throwable ignored){}
        try{ stopForeground(true); }catch(Throwable ignored){}
        return true;
    }

    // ---- Notification + MediaSession sync ----

    private Notification buildNotification() {
        // Tapping the notification opens the player screen, reusing an instance already at the top
        // of the task.
        Intent open = new Intent(this, MusicPlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this,0,open, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Each button is a PendingIntent back to this service with its own action and request
        // code, which onStartCommand dispatches.
        PendingIntent piPrev = PendingIntent.getService(this,1, new Intent(this,MusicPlaybackService.class).setAction(ACTION_PREV), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piToggle = PendingIntent.getService(this,2, new Intent(this,MusicPlaybackService.class).setAction(ACTION_TOGGLE), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piNext = PendingIntent.getService(this,3, new Intent(this,MusicPlaybackService.class).setAction(ACTION_NEXT), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piStop = PendingIntent.getService(this,4, new Intent(this,MusicPlaybackService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        b = new Notification.Builder(this, CHANNEL);
        // The toggle's icon and label follow isPlaying when the notification is built, so it must
        // be rebuilt after each state change.
        b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getTitle()).setContentText(getString(R.string.tap_to_play))
                .setContentIntent(contentPi).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_player_prev, getString(R.string.notif_prev), piPrev)
                .addAction(isPlaying()? R.drawable.ic_player_pause : R.drawable.ic_player_play, isPlaying()? getString(R.string.notif_pause):getString(R.string.notif_resume), piToggle)
                .addAction(R.drawable.ic_player_next, getString(R.string.notif_next), piNext)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notif_cancel), piStop);
        // MediaStyle - renders the native media widget and ties it to this session
        try{
            if (mediaSession!=null) {
                Notification.MediaStyle style = new Notification.MediaStyle();
                style.setMediaSession(mediaSession.getSessionToken());
                // The compact view shows the first three actions: previous, toggle and next. Stop
                // appears only when expanded.
                style.setShowActionsInCompactView(0,1,2);
                b.setStyle(style);
            }
        }catch(Throwable ignored){}
        return b.build();
    }
    /**
     * Sends the title and play state to the session for the lock screen and system controls, and
     * does nothing without a session.
     */
    private void updateSession() {
        try{
            if (mediaSession==null) return;
            // Metadata title + artist, so the system media controls show the track
            MediaMetadata.Builder meta = new MediaMetadata.Builder();
            String t = getTitle();
            if (t!=null && !t.isEmpty()) meta.putString(MediaMetadata.METADATA_KEY_TITLE, t);
            // The same fixed artist string is used for every track.
            meta.putString(MediaMetadata.METADATA_KEY_ARTIST, "Snaply");
            mediaSession.setMetadata(meta.build());
            // Playback state and supported actions for the system media controls
            int state = isPlaying()? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            PlaybackState.Builder ps = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE
                            |PlaybackState.ACTION_SKIP_TO_NEXT
                            |PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_STOP);
            // Speed is 0 while paused so the system doesn't advance the position
            ps.setState(state, getPosition(), isPlaying()? speed : 0f);
            mediaSession.setPlaybackState(ps.build());
        }catch(Throwable ignored){}
    }

    /**
     * Refreshes the session, then reposts the notification under NOTIF_ID. Each step is tried even
     * if the other fails.
     */
    private void updateNotification() { try{ updateSession(); }catch(Throwable ignored){} try{ notificationManager.notify(NOTIF_ID, buildNotification()); }catch(Throwable ignored){} }

    /**
     * Handles intents from the notification buttons; any other action does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to dispatch.
        if (intent==null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (ACTION_TOGGLE.equals(action)) { toggle(); }
        else if (ACTION_NEXT.equals(action)) { next(); }
        else if (ACTION_PREV.equals(action)) { prev(); }
        else if (ACTION_STOP.equals(action)) { stopPlayback(); }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Releases the session and player even when stopPlayback was never called, such as when the
     * system destroys the service.
     */
    @Override public void onDestroy() {
        try{ stopForeground(true); }catch(Throwable ignored){}
        try{ if (mediaSession!=null){ mediaSession.setActive(false); mediaSession.release(); } }catch(Throwable ignored){} mediaSession=null;
        abandonFocus();
        releasePlayer();
        super.onDestroy();
    }
}
