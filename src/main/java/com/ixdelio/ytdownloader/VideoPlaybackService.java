package com.ixdelio.ytdownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Surface;
import android.webkit.MimeTypeMap;

/**
 * Started and bound service that owns the playback of one video for {@link VideoPlayerActivity}.
 * The Activity hands it the TextureView's Surface and polls it for state, position and video
 * size; nothing is called back. In background mode the service keeps playing as a foreground
 * media-playback service after the Activity leaves the screen.
 */
public class VideoPlaybackService extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   AudioManager.OnAudioFocusChangeListener {

    /**
     * Returns the service object itself, so callers call its methods directly within the same
     * process.
     */
    public class LocalBinder extends Binder {
        public VideoPlaybackService getService() { return VideoPlaybackService.this; }
    }
    private final IBinder binder = new LocalBinder();

    private static final String CHANNEL = "vd_downloads";
    private static final int NOTIF_ID = 9103;

    // Values returned by getState(). The Activity closes on ERROR (with a toast) and on CLOSED
    // (quietly), and shows an overlay on UNSUPPORTED.
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_CLOSED = 6;
    public static final int STATE_UNSUPPORTED = 7;

    private MediaPlayer mp;
    private int state = STATE_IDLE;
    private String uri;
    private String title;
    private String unsupportedInfo = "";
    // Owned by the Activity; only attached to the player, never released here.
    private Surface surface;
    private int pendingSeekMs = -1;
    // Playback speed (0.5x .. 2.0x); a new video starts at 1x, as the Activity resets its own copy.
    private float speed = 1f;

    private boolean backgroundMode = false;
    private boolean inForeground = false;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean resumeOnFocus = false;

    private NotificationManager notificationManager;

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onCreate() {
        super.onCreate();
        com.ixdelio.ytdownloader.LocaleHelper.apply(this); // Apply the saved app language
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance, so posting the notification makes no sound.
        try{ notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)); }catch(Throwable ignored){}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent==null) return START_NOT_STICKY;
        // A start only comes from the Activity being created or switching videos, so the player is
        // on screen again and the background notification can go.
        exitBackground();
        String u = intent.getStringExtra("uri");
        if (u==null || u.isEmpty()) return START_NOT_STICKY;
        String t = intent.getStringExtra("title");
        synchronized (this) {
            // The same video keeps playing where it is; only its title is refreshed.
            if (u.equals(uri) && mp!=null) {
                if (t!=null) { title=t; savePrefs(); }
                return START_NOT_STICKY;
            }
            speed = 1f;
            open(u, t, intent.getIntExtra("position", 0));
        }
        return START_NOT_STICKY;
    }

    /** Builds a fresh player for u and prepares it; onPrepared seeks to positionMs (if > 0) and plays. */
    private synchronized void open(String u, String t, int positionMs) {
        releasePlayer();
        uri = u; title = t; unsupportedInfo = "";
        pendingSeekMs = positionMs>0 ? positionMs : -1;
        state = STATE_PREPARING;
        savePrefs();
        try{
            mp = new MediaPlayer();
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            mp.setDataSource(getApplicationContext(), Uri.parse(u));
            if (surface!=null) mp.setSurface(surface);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.prepareAsync();
        }catch(Throwable th){
            // The source could not even be opened; the Activity closes with the error toast.
            releasePlayer();
            state = STATE_ERROR;
        }
    }

    // ---- Public API used by the bound Activity ----

    public synchronized void setSurface(Surface s) {
        // null detaches the video only; the audio keeps playing.
        surface = s;
        try{ if (mp!=null) mp.setSurface(s); }catch(Throwable ignored){}
    }

    public synchronized void play() {
        // While preparing, onPrepared starts playback itself.
        if (!ready()) return;
        // Without a focus grant the video does not start.
        if (!requestFocus()) return;
        try{
            if (speed!=1f) { PlaybackParams pp=new PlaybackParams(); pp.setSpeed(speed); mp.setPlaybackParams(pp); }
            mp.start();
            state = STATE_PLAYING;
        }catch(Throwable ignored){}
    }
    public synchronized void pause() {
        if (!ready()) return;
        try{ if (mp.isPlaying()) mp.pause(); }catch(Throwable ignored){}
        if (state==STATE_PLAYING) state = STATE_PAUSED;
    }
    public synchronized void toggle() { if (isPlaying()) pause(); else play(); }

    public synchronized void seekTo(int ms) {
        // Before the player is prepared the seek is kept for onPrepared.
        if (state==STATE_PREPARING) { pendingSeekMs = ms; return; }
        try{ if (ready()) mp.seekTo(ms); }catch(Throwable ignored){}
    }

    public synchronized void setSpeed(float s) {
        // Clamps into 0.5..2.0.
        if (s<0.5f) s=0.5f;
        if (s>2.0f) s=2.0f;
        speed = s;
        // Only applied to a running player here, because setPlaybackParams would start a paused
        // one. play() applies the stored speed otherwise.
        try{
            if (isPlaying()) { PlaybackParams pp=new PlaybackParams(); pp.setSpeed(speed); mp.setPlaybackParams(pp); }
        }catch(Throwable ignored){}
    }

    /**
     * Returns false if the player throws, so callers never see an exception.
     */
    public synchronized boolean isPlaying() { try{ return ready() && mp.isPlaying(); }catch(Throwable t){ return false; } }
    // Duration, position and size are only asked of a prepared player; in other states MediaPlayer
    // would report an error through onError.
    public synchronized int getDuration() { try{ return ready()? mp.getDuration():0; }catch(Throwable t){ return 0; } }
    public synchronized int getPosition() { try{ return ready()? mp.getCurrentPosition():0; }catch(Throwable t){ return 0; } }
    public synchronized int[] getVideoSize() {
        try{ if (ready()) return new int[]{ mp.getVideoWidth(), mp.getVideoHeight() }; }catch(Throwable ignored){}
        return new int[]{0,0};
    }
    public synchronized int getState() { return state; }
    public synchronized String getUnsupportedInfo() { return unsupportedInfo; }

    /** Frames stopped arriving while playing: re-attach the surface, or rebuild the player at the
     *  current position if that fails. */
    public synchronized void handleFrameStall() {
        if (!ready() || surface==null) return;
        try{
            mp.setSurface(null);
            mp.setSurface(surface);
        }catch(Throwable th){
            open(uri, title, getPosition());
        }
    }

    public synchronized boolean isBackgroundMode() { return backgroundMode; }
    public synchronized void setBackgroundMode(boolean on) { backgroundMode = on; }

    /** The Activity left the screen in background mode: keep playing as a foreground service. */
    public synchronized void enterBackground() {
        try{
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, buildNotification());
            inForeground = true;
        }catch(Throwable ignored){}
    }
    public synchronized void exitBackground() {
        if (!inForeground) return;
        try{ stopForeground(true); }catch(Throwable ignored){}
        inForeground = false;
    }

    public synchronized void stopPlayback() {
        exitBackground();
        abandonFocus();
        releasePlayer();
        state = STATE_CLOSED;
        try{ stopSelf(); }catch(Throwable ignored){}
    }

    // ---- Internals ----

    private boolean ready() {
        return mp!=null && (state==STATE_PLAYING || state==STATE_PAUSED || state==STATE_COMPLETED);
    }

    private void releasePlayer() {
        try{ if (mp!=null) mp.release(); }catch(Throwable ignored){}
        mp=null;
    }

    private void savePrefs() {
        // Read back by VideoPlayerActivity when it is opened without a uri (e.g. from the notification).
        try{
            getSharedPreferences("vd_video", MODE_PRIVATE).edit()
                    .putString("uri", uri)
                    .putString("title", title)
                    .apply();
        }catch(Throwable ignored){}
    }

    private boolean requestFocus() {
        try{
            if (focusRequest==null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            }
            // Only an immediate grant counts. A delayed or failed request returns false.
            return audioManager.requestAudioFocus(focusRequest)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }catch(Throwable t){ return true; }
    }
    private void abandonFocus() {
        try{ if (focusRequest!=null) audioManager.abandonAudioFocusRequest(focusRequest); }catch(Throwable ignored){}
    }

    @Override public void onAudioFocusChange(int focusChange) {
        try{
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Records whether the video was playing so regaining focus resumes only then.
                    resumeOnFocus = isPlaying(); pause(); break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducks to 20% volume instead of pausing.
                    synchronized (this) { if (mp!=null) mp.setVolume(0.2f,0.2f); } break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    synchronized (this) { try{ if (mp!=null) mp.setVolume(1f,1f); }catch(Throwable ignored){} }
                    if (resumeOnFocus) { resumeOnFocus=false; play(); }
                    break;
            }
        }catch(Throwable ignored){}
    }

    @Override public synchronized void onPrepared(MediaPlayer player) {
        if (player!=mp) return;
        state = STATE_PAUSED;
        // The start position is applied before playback starts, so the first frame shown is there.
        if (pendingSeekMs>0) { try{ mp.seekTo(pendingSeekMs); }catch(Throwable ignored){} }
        pendingSeekMs = -1;
        play();
    }
    @Override public synchronized void onCompletion(MediaPlayer player) {
        if (player!=mp) return;
        // The player is kept, so play() starts the video again from the beginning.
        state = STATE_COMPLETED;
        abandonFocus();
        exitBackground();
    }
    @Override public synchronized boolean onError(MediaPlayer player, int what, int extra) {
        if (player!=mp) return true;
        // Format problems: the container or codec is not supported, the file is malformed, or the
        // decoder could not be set up while opening it.
        boolean unsupported = extra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                || extra==MediaPlayer.MEDIA_ERROR_MALFORMED
                || what==MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
                || (state==STATE_PREPARING && extra==MediaPlayer.MEDIA_ERROR_SYSTEM);
        if (unsupported) unsupportedInfo = describeSource() + " (" + what + "/" + extra + ")";
        releasePlayer();
        state = unsupported ? STATE_UNSUPPORTED : STATE_ERROR;
        abandonFocus();
        exitBackground();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** MIME type of the current source, or its file extension when the type is unknown. */
    private String describeSource() {
        String type = null;
        try{ type = getContentResolver().getType(Uri.parse(uri)); }catch(Throwable ignored){}
        if (type==null || type.isEmpty()) {
            try{ type = MimeTypeMap.getFileExtensionFromUrl(uri); }catch(Throwable ignored){}
        }
        return type==null || type.isEmpty() ? "?" : type;
    }

    private Notification buildNotification() {
        // Opens the player without extras; it then reads the current video from "vd_video".
        Intent open = new Intent(this, VideoPlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this,0,open, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_video_watch)
                .setContentTitle(title!=null ? title : "")
                .setContentText(getString(R.string.bg_playing))
                .setContentIntent(contentPi).setOngoing(true).setOnlyAlertOnce(true)
                .build();
    }

    @Override public void onDestroy() {
        try{ stopForeground(true); }catch(Throwable ignored){}
        inForeground = false;
        abandonFocus();
        synchronized (this) { releasePlayer(); }
        super.onDestroy();
    }
}
