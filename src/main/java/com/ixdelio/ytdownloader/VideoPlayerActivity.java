/*
 * Plays a single video chosen by a "uri" intent extra, falling back to the "vd_video" preferences,
 * in a full-screen player built entirely in code. Decoding runs in VideoPlaybackService, which is
 * both started and bound, and the Activity only presents it. The TextureView's Surface is handed
 * to the service whenever both the surface and the binding exist, in whichever order they arrive.
 * A 500 ms poller copies state, duration, position and video size from the service into the seek
 * bar, icons and TextureView layout, and runs a frame-stall watchdog. Touch, the rotation listener
 * and the lifecycle callbacks all share plain fields on the UI thread. onPause either hands
 * playback to the service's background mode or pauses it, and onResume reverses that.
 */
package com.ixdelio.ytdownloader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fullscreen video player: renders the playback of {@link VideoPlaybackService} into a TextureView
 * surface (attached when the SurfaceTexture becomes available, detached when it is destroyed).
 * Touch gestures: horizontal swipe seeks, vertical swipe changes brightness (left half) or volume
 * (right half), two fingers pinch-zoom, pan and change the playback speed.
 */
public class VideoPlayerActivity extends Activity
        implements TextureView.SurfaceTextureListener {
    /**
     * The two bars are hidden together by hideBarsRunnable three seconds after the last
     * scheduleHideBars call, and shown again by showBars or syncBarsAndCenter. Their padding is
     * rewritten by the window-insets listener, so a change to the base padding must be made both
     * in onCreate and in that listener.
     */
    private LinearLayout bottomBar;
    private LinearLayout topBar;
    /**
     * playBtn and centerPlayBtn both call togglePlayback. Their icons are also rewritten on every
     * poller tick from service.isPlaying(), so any icon set elsewhere lasts at most about 500 ms.
     */
    private ImageView playBtn;
    private ImageView bgBtn;
    // Center play/pause button overlaid on the middle of the video.
    private ImageView centerPlayBtn;
    // Video list button (top bar) + its popup overlay.
    private ImageView listBtn;
    private FrameLayout videoListOverlay;
    private LinearLayout videoListRows;
    // Rotation-lock button (bottom bar): tap toggles auto-rotate vs holding the current orientation;
    // persisted in "vd_player". The icon swaps lock<->unlock; the label under it says the current mode.
    private LinearLayout rotateLockBtn;
    private android.widget.ImageView rotateLockGlyph;
    private android.widget.TextView rotateLockLabel;
    // Zoom button (bottom bar): tap toggles fit <-> fill + resets the pinch pan. Sits right of the
    // rotation button; its tint turns cyan while zoom-to-fill is on.
    private android.widget.ImageView zoomBtn;
    private SeekBar seekBar;
    private TextView curTimeView;
    private TextView totTimeView;
    private TextView titleView;
    private TextView unsupportedView;
    private TextView indicatorView;
    /**
     * Up to four thumbnail loads run at once. onDestroy calls shutdownNow, so loads still queued
     * when the Activity goes away are dropped.
     */
    private final ExecutorService videoThumbExecutor = Executors.newFixedThreadPool(4);
    /**
     * With access order set to true and removeEldestEntry returning true above 60 entries, this
     * acts as an LRU cache: putting a 61st bitmap evicts the one read least recently. The map is
     * read on the UI thread and written from executor threads, so every get and put locks on the
     * map itself.
     */
    private final LinkedHashMap<String, Bitmap> videoThumbCache = new LinkedHashMap<String, Bitmap>(60, 0.75f, true) {
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) { return size() > 60; }
    };
    private FrameLayout rootView;
    private TextureView textureView;
    private String uriStr;
    private String titleStr;
    /**
     * This value is forwarded to the service only by the start intent in onCreate. onNewIntent
     * reads its own "position" extra instead.
     */
    private int startPosition = 0;

    /**
     * service and bound are set together in conn. Binding is asynchronous, and the poller, touch
     * handler and lifecycle callbacks can run before onServiceConnected, so every service call is
     * guarded by bound && service != null.
     */
    private VideoPlaybackService service;
    private boolean bound = false;
    private AudioManager audioManager;
    /**
     * This is the scale of the volume gesture. It falls back to 15 when no AudioManager is
     * available.
     */
    private int maxVolume;
    /**
     * Stays at -1 when the settings read fails. onDestroy then skips clearing the window
     * brightness override.
     */
    private float origBrightness = -1f;

    private boolean barsVisible = true;
    /**
     * Created during Activity construction on the main thread, so the poller, hide runnables and
     * rotation runnable all run on the UI thread. That is why the fields they share are read and
     * written without locks. onDestroy removes every pending callback.
     */
    private final Handler handler = new Handler();
    private Runnable hideBarsRunnable;
    private Runnable poller;

    /**
     * True while the seek-bar thumb is being dragged. The poller then leaves progress and the
     * current-time text alone, so the thumb does not jump back under the finger.
     */
    private boolean userSeeking = false;
    // true while a swipe-seek preview drives the seek bar, so the poller does not overwrite it
    private boolean previewSeek = false;
    /**
     * Recorded at ACTION_DOWN. dx and dy are always measured from here for the whole gesture, so
     * every seek, volume and brightness value is absolute relative to the start of the touch, not
     * incremental.
     */
    private float downX, downY;
    /**
     * Set to the pointer count at ACTION_POINTER_DOWN. Only the transition to exactly two pointers
     * starts the pinch, pan and speed tracking.
     */
    private int pointersAtDown = 1;
    private boolean swiping = false;
    // gesture modes decided on ACTION_MOVE: seek vs vertical (brightness/volume)
    private boolean seekMode = false;
    /**
     * Decided once per gesture, in the first ACTION_MOVE that passes the slop test, and then fixed
     * until ACTION_UP or ACTION_CANCEL.
     */
    private int gestureMode = 0;        // 0=undecided, 1=horizontal seek, 2=vertical bright/vol
    /**
     * seekBasePos is the service position read at ACTION_DOWN. seekTarget is the latest preview
     * target, and it is sent to the service only when the finger lifts.
     */
    private int seekBasePos = 0, seekTarget = 0;
    /**
     * Baselines read at ACTION_DOWN. volStart is a stream volume step and brightStart a window
     * brightness in 0..1 (0.5 when no override is set).
     */
    private float volStart, brightStart;

    // pinch-to-zoom + 2-finger pan + 2-finger vertical speed; the TextureView itself is scaled and
    // translated. curScale==1 means unzoomed. pinchStartDist is measured when the second finger lands.
    private boolean twoFingerTouch = false, pinchEngaged = false;
    /**
     * pinchStartDist, taken when the second finger lands, is used only for the engage threshold.
     * pinchAnchorDist and pinchAnchorScale are taken at the moment of engagement. Because of this,
     * the scale continues from its current value and does not jump by the distance already covered
     * before engagement.
     */
    private float pinchStartDist = 0f, pinchAnchorDist = 0f, pinchAnchorScale = 1f;
    /**
     * curScale is clamped to 1..3. panX and panY are kept within the overflow of the scaled view
     * and are cleared whenever the scale returns to 1.
     */
    private float curScale = 1f, panX = 0f, panY = 0f;
    private float lastMidX = 0f, lastMidY = 0f;
    /**
     * speedStartY is the two-finger midpoint height when the second finger lands. curSpeed holds
     * the last speed sent to the service, and onNewIntent resets it to 1.
     */
    private float speedStartY = 0f, curSpeed = 1f;
    private boolean speedMode = false;
    /** Intrinsic size of the currently playing video (taken from getVideoSize). */
    private int fitVideoW = 0, fitVideoH = 0;
    /**
     * The uri the fitVideoW/fitVideoH pair belongs to. Comparing it lets applyVideoLayout notice a
     * switch to another video even when the new video has exactly the same pixel size.
     */
    private String fitUri = null;
    /** Set once the size of the current video has been seen. */
    private boolean autoOrientationDone = false;
    /**
     * Created lazily in the first onResume and kept for the Activity's lifetime. It is enabled in
     * onResume when the rotation is not locked, and disabled in onPause, in applyRotationLock and
     * in onDestroy.
     */
    private OrientationEventListener orientationListener = null;
    /** Last value passed to setRequestedOrientation (-1 = none yet). */
    private int lastRequestedRotation = -1;
    /** Quadrant we've seen so far - if it stays the same for
     *  {@link #ROTATION_HOLD_MS} we commit to it. Any change restarts the timer. */
    private int pendingRotationZone = 0;
    /**
     * The uptimeMillis value from when pendingRotationZone was first seen. It is zero whenever no
     * rotation is pending.
     */
    private long pendingRotationSinceMs = 0;
    /** Runnable fired after the hold window to actually apply the pending request. */
    private final Runnable applyPendingRotation = () -> {
        // Posted ROTATION_HOLD_MS after a new zone is first seen, so normally the elapsed-time
        // check passes. The early returns cover a pending zone that was cleared, or a zone that
        // was restarted with a newer timestamp, in the meantime. Example: the phone enters zone 3
        // at t=1000 ms. The runnable fires at 2200, 2200-1000 is not below 1200, and LANDSCAPE is
        // requested.
        try {
            int z = pendingRotationZone;
            if (z == 0) return;
            // uptimeMillis is the same clock Handler.postDelayed uses, so the elapsed time here
            // agrees with the delay of the post.
            if (SystemClock.uptimeMillis() - pendingRotationSinceMs < ROTATION_HOLD_MS) return;
            int target = rotationForZone(z);
            // Skips a repeat of the orientation already requested. The pending zone is
            // deliberately not cleared on this path.
            if (target == lastRequestedRotation) return;
            lastRequestedRotation = target;
            pendingRotationZone = 0;
            pendingRotationSinceMs = 0;
            setRequestedOrientation(target);
        } catch (Throwable ignored) {}
    };
    /** How long the phone must hold a new quadrant before we honour it. */
    private static final long ROTATION_HOLD_MS = 1200L;
    /** true = zoom-to-fill (crop, no black bars); false = zoom-to-fit (whole frame, default). */
    private boolean zoomToFill = false;
    /** true = screen orientation is held at the one current when the lock was applied; false =
     *  sensor-driven auto-rotate. Loaded from / saved to the "vd_player" prefs. */
    private boolean rotateLocked = false;

    /**
     * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed. Both conn and the
     * watchdog check it before relying on currentSurface.
     */
    private boolean surfaceReady = false;
    /**
     * Set by onPause only when it paused a playing video, and consumed by onResume. A video the
     * user had already paused is therefore not restarted on return.
     */
    private boolean resumeOnReturn = false;
    /**
     * Set by onPause when the service took over in background mode, and cleared by onResume.
     * onDestroy reads it to decide whether the service must be stopped.
     */
    private boolean enteredBackground = false;
    /**
     * Latches the error toast for the current video so it is shown once, and is cleared by
     * onNewIntent.
     */
    private boolean errorShown = false;
    /** Frame-stall watchdog: onSurfaceTextureUpdated counts delivered frames; once the poller sees
     *  the count stop moving for ~2.5s while playing, service.handleFrameStall() is called once. */
    private volatile long frameCount = 0;
    /**
     * The watchdog baseline. lastFrameCount and lastFrameWallMs are reset together with the latch
     * whenever frames legitimately stop: on resume, on a new surface, on a new video, and while
     * paused.
     */
    private long lastFrameCount = 0L;
    private long lastFrameWallMs = 0L;
    private boolean frameStallNotified = false;
    /** True between onResume() and onPause(). Gate for the frame-stall watchdog. */
    private boolean activityResumed = false;

    /**
     * Handles the case where the service binds after the surface already exists.
     * onSurfaceTextureAvailable handles the opposite order, so the surface reaches the service
     * either way.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName n, IBinder b) {
            service = ((VideoPlaybackService.LocalBinder) b).getService();
            bound = true;
            if (surfaceReady && currentSurface != null) service.setSurface(currentSurface);
            refreshBgButton();
        }
        // Only drops the reference, without rebinding. From then on the poller and gestures skip
        // all service work.
        public void onServiceDisconnected(ComponentName n) {
            bound = false; service = null;
        }
    };

    /**
     * Converts dp to pixels, rounding half up. Example: at density 2.625, dp(12) = 31.5 + 0.5 =
     * 32.0, which gives 32 px.
     */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }

    /** Hides the indicator; posted with a short delay by {@link #showIndicator}. */
    private final Runnable hideIndicator = () -> indicatorView.setVisibility(View.GONE);
    /**
     * Order matters here: preferences and intent are read first, and the method exits before any
     * service or view exists if there is no uri. Then the service is started and bound, the view
     * tree is built, and only after setContentView does the poller start, so its first tick finds
     * every view in place.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.apply(this);
        // Restore the "lock rotation" preference; a failing prefs read must not stop the player.
        try { rotateLocked = getSharedPreferences("vd_player", MODE_PRIVATE).getBoolean("rotateLocked", false); } catch (Throwable ignored) {}
        // App transition animation: fade instead of the default slide
        try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Throwable ignored) {}
        // Solid black window behind the video surface.
        try { getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.BLACK)); } catch (Throwable ignored) {}

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume gesture divides its range by this value, so the fallback keeps it positive
        // even without an AudioManager.
        maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
        try { origBrightness = Settings.System.getFloat(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS); } catch (Throwable ignored) {}

        // Intent extras win. The "vd_video" preferences are consulted only when the uri extra is
        // missing or empty, and the stored title is used only if the intent carried none.
        uriStr = getIntent() != null ? getIntent().getStringExtra("uri") : null;
        titleStr = getIntent() != null ? getIntent().getStringExtra("title") : null;
        startPosition = getIntent() != null ? getIntent().getIntExtra("position", 0) : 0;
        if (uriStr == null || uriStr.isEmpty()) {
            try { uriStr = getSharedPreferences("vd_video", MODE_PRIVATE).getString("uri", null); } catch (Throwable ignored) {}
            try { if (titleStr == null) titleStr = getSharedPreferences("vd_video", MODE_PRIVATE).getString("title", null); } catch (Throwable ignored) {}
        }
        // Finishing here skips every view and the service. The steps of onDestroy are each guarded
        // or wrapped, so they still run without touching missing objects.
        if (uriStr == null || uriStr.isEmpty()) {
            Toast.makeText(this, R.string.player_no_track, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Started as well as bound, so the service is not stopped when unbindService runs in
        // onDestroy. Only the start intent carries uri, title and position; the bind intent is
        // empty.
        Intent si = new Intent(this, VideoPlaybackService.class);
        si.putExtra("uri", uriStr); si.putExtra("title", titleStr); si.putExtra("position", startPosition);
        try { startService(si); } catch (Throwable ignored) {}
        // BIND_AUTO_CREATE creates the service if startService failed. Which of the two actually
        // starts it does not matter, because conn only needs the binder.
        try { bindService(new Intent(this, VideoPlaybackService.class), conn, Context.BIND_AUTO_CREATE); } catch (Throwable ignored) {}

        FrameLayout root = new FrameLayout(this);
        rootView = root;
        root.setBackgroundColor(Color.BLACK);

        // Added first, so every later child of the FrameLayout is drawn on top of the video and
        // receives touches before it.
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        root.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Hidden until the poller sees the service report its unsupported state. From then on it
        // covers the middle of the screen for the rest of that video.
        unsupportedView = new TextView(this);
        unsupportedView.setTextSize(15);
        unsupportedView.setTextColor(Color.WHITE);
        unsupportedView.setGravity(Gravity.CENTER);
        unsupportedView.setBackgroundColor(0xCC000000);
        unsupportedView.setPadding(32, 24, 32, 24);
        unsupportedView.setVisibility(View.GONE);
        root.addView(unsupportedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Shared by every gesture and toggle through showIndicator, which shows new text and hides
        // it again 800 ms after the last update.
        indicatorView = new TextView(this);
        indicatorView.setTextSize(18);
        indicatorView.setTextColor(Color.WHITE);
        indicatorView.setGravity(Gravity.CENTER);
        indicatorView.setBackgroundColor(0x88000000);
        indicatorView.setPadding(24, 16, 24, 16);
        indicatorView.setVisibility(View.GONE);
        root.addView(indicatorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Center play/pause
        centerPlayBtn = new ImageView(this);
        // Starts as the pause icon and is corrected by the first poller tick once the service is
        // bound.
        centerPlayBtn.setImageResource(R.drawable.ic_player_pause);
        centerPlayBtn.setPadding(dp(20), dp(20), dp(20), dp(20));
        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(dp(96), dp(96), Gravity.CENTER);
        centerPlayBtn.setOnClickListener(v -> togglePlayback());
        root.addView(centerPlayBtn, centerLp);

        // TOP BAR
        topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0xAA000000); topBar.setPadding(dp(16), dp(12), dp(16), dp(12));

        ImageView backBtn = new ImageView(this); backBtn.setImageResource(R.drawable.ic_video_back);
        backBtn.setPadding(dp(12), dp(12), dp(12), dp(12)); backBtn.setOnClickListener(v -> onBackPressed());
        topBar.addView(backBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // A weight of 1 with zero width makes the title take all space left between the fixed 48
        // dp buttons, and it ellipsizes when the text is longer.
        titleView = new TextView(this); titleView.setText(titleStr != null ? titleStr : "");
        titleView.setTextSize(15); titleView.setTextColor(Color.WHITE); titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Background playback toggle
        bgBtn = new ImageView(this); bgBtn.setImageResource(R.drawable.ic_music_note);
        bgBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        bgBtn.setOnClickListener(v -> toggleBackgroundMode());
        topBar.addView(bgBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // Video list (popup with thumbnails + click to switch)
        listBtn = new ImageView(this); listBtn.setImageResource(R.drawable.ic_player_queue);
        listBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        listBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showVideoList();
            }
        });
        LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lbLp.leftMargin = dp(4); lbLp.gravity = Gravity.CENTER_VERTICAL;
        topBar.addView(listBtn, lbLp);

        // "Play as audio" - hand the same video URI to MusicPlayerActivity as an audio track, with a
        // text label under the icon.
        LinearLayout audioCol = new LinearLayout(this);
        audioCol.setOrientation(LinearLayout.VERTICAL);
        audioCol.setGravity(Gravity.CENTER);
        ImageView audBtn = new ImageView(this); audBtn.setImageResource(R.drawable.ic_video_audio);
        audioCol.addView(audBtn, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView audLabel = new TextView(this);
        audLabel.setText(R.string.video_audio_label);
        audLabel.setTextSize(9);
        audLabel.setTextColor(Color.WHITE);
        audLabel.setGravity(Gravity.CENTER);
        audLabel.setMaxLines(1);
        audioCol.addView(audLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        audioCol.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchToBackgroundAudio(); } });
        LinearLayout.LayoutParams audLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        audLp.leftMargin = dp(4); audLp.rightMargin = dp(16); audLp.gravity = Gravity.CENTER_VERTICAL;
        topBar.addView(audioCol, audLp);
        root.addView(topBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // BOTTOM BAR
        bottomBar = new LinearLayout(this); bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(0xAA000000); bottomBar.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout controlsRow = new LinearLayout(this); controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);

        playBtn = new ImageView(this); playBtn.setImageResource(R.drawable.ic_player_pause);
        playBtn.setPadding(dp(12), dp(12), dp(12), dp(12)); playBtn.setOnClickListener(v -> togglePlayback());
        controlsRow.addView(playBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        curTimeView = new TextView(this); curTimeView.setText("0:00"); curTimeView.setTextSize(13); curTimeView.setTextColor(Color.WHITE);
        controlsRow.addView(curTimeView);

        // The maximum stays 0 until the poller learns a positive duration, so a drag before that
        // has no range to move through.
        seekBar = new SeekBar(this); seekBar.setMax(0);
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        seekLp.leftMargin = 12; seekLp.rightMargin = 12;
        controlsRow.addView(seekBar, seekLp);

        totTimeView = new TextView(this); totTimeView.setText("0:00"); totTimeView.setTextSize(13); totTimeView.setTextColor(Color.WHITE);
        controlsRow.addView(totTimeView);

        // Rotation-lock button - lock/unlock icon + text under it ("Auto" /
        // "Locked").
        LinearLayout rotCol = new LinearLayout(this);
        rotCol.setOrientation(LinearLayout.VERTICAL);
        rotCol.setGravity(Gravity.CENTER);
        rotateLockGlyph = new android.widget.ImageView(this);
        rotCol.addView(rotateLockGlyph, new LinearLayout.LayoutParams(dp(24), dp(24)));
        rotateLockLabel = new android.widget.TextView(this);
        rotateLockLabel.setTextSize(9);
        rotateLockLabel.setGravity(Gravity.CENTER);
        rotateLockLabel.setMaxLines(1);
        rotCol.addView(rotateLockLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rotCol.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { toggleRotateLock(); }
        });
        LinearLayout.LayoutParams rotLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        rotLp.leftMargin = dp(8); rotLp.gravity = Gravity.CENTER_VERTICAL;
        controlsRow.addView(rotCol, rotLp);
        // refreshRotateLockButton is called right away because the label has no text and the glyph
        // no image until it runs.
        rotateLockBtn = rotCol;
        refreshRotateLockButton();

        // Zoom button - zoom-to-fit <-> zoom-to-fill, AND resets the pinch pan.
        zoomBtn = new android.widget.ImageView(this); zoomBtn.setImageResource(R.drawable.ic_video_zoom);
        zoomBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        zoomBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { toggleZoomMode(); }
        });
        LinearLayout.LayoutParams zoomLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        zoomLp.leftMargin = dp(8); zoomLp.rightMargin = dp(16); zoomLp.gravity = Gravity.CENTER_VERTICAL;
        controlsRow.addView(zoomBtn, zoomLp);

        bottomBar.addView(controlsRow);
        root.addView(bottomBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Dragging only updates the time text; the seek is sent once, on release. The auto-hide is
        // cancelled while the thumb is held and re-armed after the seek, but only when the service
        // is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { if (fromUser) curTimeView.setText(LibraryHelper.fmtDuration(progress)); }
            public void onStartTrackingTouch(SeekBar s) { userSeeking = true; if (hideBarsRunnable != null) handler.removeCallbacks(hideBarsRunnable); }
            public void onStopTrackingTouch(SeekBar s) { userSeeking = false; if (bound && service != null) { service.seekTo(s.getProgress()); scheduleHideBars(); } }
        });

        // Buttons with their own click listeners consume their taps first. Every other touch on
        // the player reaches handleTouch, which returns true so it also receives the rest of the
        // gesture.
        root.setOnTouchListener((v, event) -> handleTouch(event));

        setContentView(root);

        // Pad the bars by the system bar insets so they are not drawn under status/navigation bars.
        try {
            // The listener returns the insets unconsumed. It only adds the top and bottom
            // system-bar sizes to the bars' base padding, so the bars grow by the size of the
            // system bars.
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                    int bottomInset = 0, topInset = 0;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // API 30+: system bar insets via WindowInsets.Type
                            android.graphics.Insets bars = ins.getInsets(WindowInsets.Type.systemBars());
                            bottomInset = bars.bottom;
                            topInset = bars.top;
                        } else {
                            @SuppressWarnings("deprecation")
                            int bb = ins.getSystemWindowInsetBottom();
                            @SuppressWarnings("deprecation")
                            int tt = ins.getSystemWindowInsetTop();
                            bottomInset = bb; topInset = tt;
                        }
                    } catch (Throwable ignored) {}
                    // Each setPadding call restates the full base padding plus the inset, so
                    // repeated inset dispatches do not accumulate.
                    try { bottomBar.setPadding(dp(16), dp(12), dp(16), dp(12) + bottomInset); } catch (Throwable ignored) {}
                    try { topBar.setPadding(dp(16), dp(12) + topInset, dp(16), dp(12)); } catch (Throwable ignored) {}
                    return ins;
                }
            });
        } catch (Throwable ignored) {}

        // The bars start visible and hide after three seconds unless a tap or toggle re-arms the
        // timer.
        scheduleHideBars();
        startPoller();
    }

    /** A new launch intent with a different uri (also used by the video list) switches this Activity
     *  to that video: per-video presentation state is reset and the service is given the new source.
     *  The same uri is ignored. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        String newUri = intent.getStringExtra("uri");
        String newTitle = intent.getStringExtra("title");
        // A missing uri, or the video that is already playing, leaves the Activity untouched, so
        // re-picking the current video neither restarts nor resets it.
        if (newUri == null || newUri.equals(uriStr)) return;

        uriStr = newUri;
        titleStr = newTitle;
        // Per-video presentation state reset.
        curSpeed = 1f;
        errorShown = false;
        unsupportedShown = false;
        fitUri = null;                  // makes applyVideoLayout re-apply the layout for the new video
        fitVideoW = 0; fitVideoH = 0;   // wipe stale dimensions so the old video size is not reused
        autoOrientationDone = false;
        if (unsupportedView != null) unsupportedView.setVisibility(View.GONE);
        if (titleView != null) titleView.setText(titleStr != null ? titleStr : "");
        // Restarts the watchdog clock from the switch, so the gap while the new source loads is
        // not counted as a stall of the old one.
        lastFrameCount = frameCount; lastFrameWallMs = SystemClock.uptimeMillis(); frameStallNotified = false;

        // Hand the new source to the running service.
        Intent si = new Intent(this, VideoPlaybackService.class);
        si.putExtra("uri", uriStr); si.putExtra("title", titleStr);
        si.putExtra("position", intent.getIntExtra("position", 0));
        // The service is already running, so startService delivers this intent to the existing
        // instance rather than creating another. The Surface stays attached throughout.
        try { startService(si); } catch (Throwable ignored) {}
    }

    /** Re-apply the zoom layout after a rotation, once now and once more after the next layout pass
     *  when the parent has its new size. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the first video size is known there is nothing to resize. The bare MATCH_PARENT
        // TextureView from onCreate then stays in place.
        if (fitVideoW > 0 && fitVideoH > 0) {
            applyZoomLayout();
            // The posted call runs after the current message, by which time the parent may have
            // been laid out at its new size. applyFitSize and applyCoverSize read that size.
            try { textureView.post(() -> applyZoomLayout()); } catch (Throwable ignored) {}
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Opens the watchdog gate that onPause closes.
        activityResumed = true;
        // Auto-rotate, debounced so only a quadrant held for ROTATION_HOLD_MS commits a rotation.
        try {
            // The anonymous listener is created once and then only enabled or disabled, so it
            // keeps its own state across pauses.
            if (orientationListener == null) {
                orientationListener = new android.view.OrientationEventListener(this,
                        android.hardware.SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override public void onOrientationChanged(int deg) {
                        // Bands with gaps between them give hysteresis. Example: 95 degrees is
                        // zone 2, so rotationForZone requests REVERSE_LANDSCAPE after the hold,
                        // while 45 degrees lies in a gap and cancels any pending change.
                        if (deg == android.view.OrientationEventListener.ORIENTATION_UNKNOWN) return;
                        // Zones: 1 = upright (deg <= 20 or >= 340), 2 = 70..110, 3 = 250..290.
                        int zone;
                        if      (deg <= 20 || deg >= 340)  zone = 1;
                        else if (deg >= 70  && deg <= 110) zone = 2;
                        else if (deg >= 250 && deg <= 290) zone = 3;
                        else {
                            // Between bands: drop any pending rotation.
                            if (pendingRotationZone != 0) {
                                pendingRotationZone = 0;
                                pendingRotationSinceMs = 0;
                                handler.removeCallbacks(applyPendingRotation);
                            }
                            return;
                        }
                        // lastRequestedRotation starts at -1, so the first zone held for the full
                        // window always commits, even upright, which then requests PORTRAIT
                        // explicitly.
                        int requestedForZone = rotationForZone(zone);
                        if (requestedForZone == lastRequestedRotation) {
                            // Already at the target rotation - cancel any pending flip.
                            if (pendingRotationZone != 0) {
                                pendingRotationZone = 0;
                                pendingRotationSinceMs = 0;
                                handler.removeCallbacks(applyPendingRotation);
                            }
                            return;
                        }
                        // Only the first sighting of a zone starts the timer. Further callbacks in
                        // the same zone do not push it back, so the hold is measured from the
                        // first sighting. Leaving to a gap or another zone starts over.
                        if (zone != pendingRotationZone) {
                            // First sighting of this zone - start the hold timer.
                            pendingRotationZone = zone;
                            pendingRotationSinceMs = SystemClock.uptimeMillis();
                            handler.removeCallbacks(applyPendingRotation);
                            handler.postDelayed(applyPendingRotation, ROTATION_HOLD_MS);
                        }
                        // Same zone + timer already running -> wait for it to fire.
                    }
                };
            }
            // When locked, applyRotationLock also disables the listener. This call is therefore
            // the only place where a lock restored from preferences takes effect.
            if (rotateLocked) applyRotationLock(); else orientationListener.enable();
        } catch (Throwable ignored) {}
        // No frames arrive while the Activity is paused, so the baseline is moved to now.
        // Otherwise the first tick after returning would report a stall.
        lastFrameCount = frameCount; lastFrameWallMs = SystemClock.uptimeMillis(); frameStallNotified = false;
        // These calls are made only when already bound. If the binding arrives later,
        // onServiceConnected does not repeat them.
        if (bound && service != null) {
            // Foreground again: leave the background notification mode.
            try { service.exitBackground(); } catch (Throwable ignored) {}
            // Resume only if onPause paused the playback.
            if (resumeOnReturn) { resumeOnReturn = false; service.play(); }
        }
        // Cleared here so that a later onDestroy, after the user has come back, stops the service
        // again.
        enteredBackground = false;
    }

    // Leaving the screen: in background mode a playing video continues via the service
    // (enterBackground); otherwise a playing video is paused and resumed in onResume.
    @Override protected void onPause() {
        super.onPause();
        activityResumed = false; // the stall watchdog is active only while the player is visible
        // Stop the auto-rotate listener while not visible.
        try { if (orientationListener != null) orientationListener.disable(); } catch (Throwable ignored) {}
        // Each service call is wrapped on its own, so a failing query defaults to false and at
        // worst the playback is simply left as it was.
        if (bound && service != null) {
            boolean bg = false; try { bg = service.isBackgroundMode(); } catch (Throwable ignored) {}
            boolean wasPlaying = false; try { wasPlaying = service.isPlaying(); } catch (Throwable ignored) {}
            try {
                // Three outcomes: background mode and playing hands playback to the service;
                // playing only pauses it and remembers to resume; not playing changes nothing.
                if (bg && wasPlaying) {
                    enteredBackground = true;
                    service.enterBackground(); // keep playing in the background
                } else if (wasPlaying) {
                    // Normal minimize: pause, resume on return.
                    resumeOnReturn = true;
                    service.pause();
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override public void onBackPressed() {
        // The open video list is closed first, so back needs a second press to leave the player.
        if (videoListOverlay != null && videoListOverlay.getVisibility() == View.VISIBLE) { hideVideoList(); return; }
        // In background mode: back just leaves the screen, playback continues.
        boolean bg = false, playing = false;
        if (bound && service != null) {
            try { bg = service.isBackgroundMode(); } catch (Throwable ignored) {}
            try { playing = service.isPlaying(); } catch (Throwable ignored) {}
        }
        if (bg && playing) {
            // moveTaskToBack keeps the Activity alive instead of finishing it, so onDestroy does
            // not stop the service. If it throws, the normal back handling below runs.
            try { moveTaskToBack(true); return; } catch (Throwable ignored) {}
        }
        super.onBackPressed();
    }

    @Override public void finish() {
        super.finish();
        // The override must follow the finish call, so that the closing transition fades in the
        // same way the opening one in onCreate does.
        try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Throwable ignored) {}
    }

    @Override protected void onDestroy() {
        // Callbacks are removed before unbinding, so no poller tick or rotation runnable can run
        // against a service that is about to be released.
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try { if (orientationListener != null) orientationListener.disable(); } catch (Throwable ignored) {}
        orientationListener = null;
        try { if (bound) unbindService(conn); } catch (Throwable ignored) {}
        bound = false;
        // Release any fixed orientation once the player is torn down.
        try { setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); } catch (Throwable ignored) {}
        // Only stop the service if it did NOT enter background mode; in background mode it keeps playing.
        if (!enteredBackground) {
            try { stopService(new Intent(this, VideoPlaybackService.class)); } catch (Throwable ignored) {}
        }
        // Clears only this window's brightness override, which was set by the brightness gesture.
        // It is skipped when the original system value could not be read.
        try { if (origBrightness >= 0) { WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; getWindow().setAttributes(lp); } } catch (Throwable ignored) {}
        // Thumbnail tasks still in the queue are dropped. A load already running may still post a
        // result to the UI thread.
        try { videoThumbExecutor.shutdownNow(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // TextureView listener: attach/detach surfaces as the Surface is created/destroyed.
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        // Any previous Surface is released before the new texture is wrapped. If wrapping fails,
        // currentSurface stays null and the service is not given one.
        try { if (currentSurface != null) { try { currentSurface.release(); } catch (Throwable ignored) {} } currentSurface = new Surface(st); } catch (Throwable ignored) { currentSurface = null; }
        surfaceReady = true;
        // A new surface starts with no delivered frames, so the watchdog baseline restarts here.
        lastFrameCount = frameCount; lastFrameWallMs = SystemClock.uptimeMillis(); frameStallNotified = false;
        if (bound && service != null && currentSurface != null) service.setSurface(currentSurface);
    }
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        // Re-apply the fit/cover size for the new surface size (no-op when already settled).
        if (fitVideoW > 0 && fitVideoH > 0) applyZoomLayout();
    }
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        surfaceReady = false;
        // The service is detached before the Surface is released, so it never renders into a
        // released surface. Returning true lets the TextureView release the SurfaceTexture itself.
        if (bound && service != null) service.setSurface(null);
        try { if (currentSurface != null) currentSurface.release(); } catch (Throwable ignored) {}
        currentSurface = null;
        frameStallNotified = false;
        return true;
    }
    /** Called for every frame delivered to this surface; counted for the frame-stall watchdog. */
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // The poller compares this counter between ticks. Only changes in it matter to the
        // watchdog, never its absolute value.
        frameCount++;
    }

    /**
     * Owned by this Activity. It is released when replaced or when the texture is destroyed, and
     * only ever given to the service, never taken from it.
     */
    private Surface currentSurface;
    /**
     * Pull the current video's intrinsic W/H from the service; when the size or the video changes,
     * reset zoom and pinch and reflow the TextureView to the aspect-preserving rectangle for the
     * container. Called from the poller; a no-op while the size and video are unchanged.
     */
    public void applyVideoLayout() {
        // Called every 500 ms by the poller, so the fast path must stay cheap: it is one service
        // call and two comparisons.
        if (!bound || service == null) return;
        try {
            int[] sz = service.getVideoSize();
            // An unknown size, reported before the first frame is decoded, leaves the previous
            // layout alone until real dimensions arrive.
            if (sz == null || sz.length < 2 || sz[0] <= 0 || sz[1] <= 0) return;
            // Example: switching between two 1920x1080 videos leaves the sizes equal, but fitUri
            // was nulled in onNewIntent, so zoom and pinch are still reset for the new video.
            if (sz[0] != fitVideoW || sz[1] != fitVideoH || uriStr == null || !uriStr.equals(fitUri)) {
                fitVideoW = sz[0];
                fitVideoH = sz[1];
                fitUri = uriStr;
                // a new video always starts zoom-to-fit
                zoomToFill = false; refreshZoomBtn(); resetPinchTransform();
                applyZoomLayout();
                maybeAutoOrientation(sz[0], sz[1]);
            }
        } catch (Throwable ignored) {}
    }
    /** zoom-to-fit: largest aspect-preserving rectangle that fits the TextureView's parent. Never
     *  crops; may letterbox/pillarbox edges with the activity's black background. */
    private void applyFitSize(int vw, int vh) {
        try {
            if (textureView == null || textureView.getParent() == null) return;
            View parent = (View) textureView.getParent();
            int pw = parent.getWidth(), ph = parent.getHeight();
            if (pw <= 0 || ph <= 0) return;
            // Example: a 1920x1080 video (aspect 1.778) in a 1080x2340 parent (0.462) is wider
            // than the parent, so fitW = 1080 and fitH = round(1080 / 1.778) = 608. Math.max(1,
            // ...) keeps a very thin result from becoming zero.
            float videoAspect = (float) vw / vh, parentAspect = (float) pw / ph;
            int fitW, fitH;
            if (videoAspect > parentAspect) { fitW = pw; fitH = Math.max(1, Math.round(pw / videoAspect)); }
            else                            { fitH = ph; fitW = Math.max(1, Math.round(ph * videoAspect)); }
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            // Returns when the size is already right, since new LayoutParams would request a
            // layout and trigger onSurfaceTextureSizeChanged again.
            if (lp != null && lp.width == fitW && lp.height == fitH) return;
            textureView.setLayoutParams(new FrameLayout.LayoutParams(fitW, fitH, Gravity.CENTER));
        } catch (Throwable ignored) {}
    }
    /** zoom-to-fill: smallest aspect-preserving rectangle that covers the parent, cropping the
     *  overflowing edges so there are no black bars (mirror of fit). */
    private void applyCoverSize(int vw, int vh) {
        try {
            if (textureView == null || textureView.getParent() == null) return;
            View parent = (View) textureView.getParent();
            int pw = parent.getWidth(), ph = parent.getHeight();
            if (pw <= 0 || ph <= 0) return;
            // Example: the same 1920x1080 video in a 1080x2340 parent gives fitH = 2340 and fitW =
            // round(2340 * 1.778) = 4160. Centred in the parent, about 1540 px are cropped from
            // each side.
            float videoAspect = (float) vw / vh, parentAspect = (float) pw / ph;
            // cover = grow the dimension that would otherwise leave black margins
            int fitW, fitH;
            // The branches are the reverse of applyFitSize: the dimension that fit would pin to
            // the parent is the one cover grows.
            if (videoAspect > parentAspect) { fitH = ph; fitW = Math.max(1, Math.round(ph * videoAspect)); }
            else                          { fitW = pw; fitH = Math.max(1, Math.round(pw / videoAspect)); }
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            if (lp != null && lp.width == fitW && lp.height == fitH) return;
            textureView.setLayoutParams(new FrameLayout.LayoutParams(fitW, fitH, Gravity.CENTER));
        } catch (Throwable ignored) {}
    }

    /** Re-apply the current zoom-mode size from the last-seen
     * video dimensions (nothing while they are not yet known). Called from
     * {@link #applyVideoLayout()} when dimensions arrive, and again via
     * {@link #onConfigurationChanged} after a screen rotation. Idempotent. */
    public void applyZoomLayout() {
        // Dimensions stay zero until applyVideoLayout first succeeds, and onNewIntent clears them
        // again, so neither the configuration nor the surface callback can size the view from a
        // stale video.
        if (fitVideoW <= 0 || fitVideoH <= 0) return;
        if (zoomToFill) applyCoverSize(fitVideoW, fitVideoH);
        else            applyFitSize(fitVideoW, fitVideoH);
    }

    // Clears the pinch state ({@code curScale}/{@code panX}/{@code panY}) so the TextureView is
    // unscaled and re-centred.
    private void resetPinchTransform() {
        // The fields are cleared even if the view calls fail, so the next pinch always starts from
        // an unzoomed state.
        curScale = 1f; panX = 0f; panY = 0f;
        try { textureView.setScaleX(1f); textureView.setScaleY(1f); textureView.setTranslationX(0f); textureView.setTranslationY(0f); } catch (Throwable ignored) {}
    }

    /** Re-tint the zoom button to show the current state - zoom-to-fill = cyan, zoom-to-fit = white. */
    private void refreshZoomBtn() {
        try {
            if (zoomBtn != null)
                zoomBtn.setColorFilter(zoomToFill ? 0xFF00E5FF : 0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) {}
    }

    /** Zoom button: toggle FIT <-> FILL, reset pinch, re-apply the layout size, show the indicator. */
    private void toggleZoomMode() {
        // The pinch transform is reset before the new size is applied, so an old scale or pan is
        // never combined with the new fit or fill rectangle.
        zoomToFill = !zoomToFill;
        resetPinchTransform();
        applyZoomLayout();
        refreshZoomBtn();
        try { showIndicator(zoomToFill ? getString(R.string.player_zoom_fill) : getString(R.string.player_zoom_original)); } catch (Throwable ignored) {}
    }

    /** Rotation-lock button: label + icon show the current state ("Auto" vs "Locked"). */
    private void refreshRotateLockButton() {
        try {
            if (rotateLockGlyph != null) rotateLockGlyph.setImageResource(
                    rotateLocked ? R.drawable.ic_rotate_lock_locked : R.drawable.ic_rotate_lock_unlocked);
            if (rotateLockLabel != null) rotateLockLabel.setText(
                    getString(rotateLocked ? R.string.player_rotate_locked : R.string.player_rotate_auto));
            // tint the label cyan, like the zoom button, while the orientation is locked.
            int labelColor = rotateLocked ? 0xFF00E5FF : 0xFFFFFFFF;
            if (rotateLockLabel != null) rotateLockLabel.setTextColor(labelColor);
        } catch (Throwable ignored) {}
    }

    /** Orientation to hold when locking: the last auto-rotate request if it still matches the
     *  current configuration (landscape variants in landscape, portrait otherwise); else the one
     *  matching the display rotation; portrait when nothing else applies. */
    private int currentFixedOrientation() {
        try {
            // lastRequestedRotation is -1 until auto-rotate or a lock has requested something. In
            // that case none of the comparisons below match and the display rotation decides.
            int known = lastRequestedRotation;          // what we last set via auto-rotate
            boolean isLandscapeConfig = false;
            try {
                isLandscapeConfig = getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
            } catch (Throwable ignored) {}
            // Example: in a landscape configuration with REVERSE_LANDSCAPE last requested, that
            // value is kept. If PORTRAIT had been requested instead, the value is stale, so the
            // display rotation is used.
            if (isLandscapeConfig) {
                if (known == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || known == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) return known;
            } else if (known == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                return known;
            }
            // ROTATION_0 falls through to the PORTRAIT default below. REVERSE_PORTRAIT can only
            // come from this switch, because auto-rotate never requests it.
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            switch (rot) {
                case android.view.Surface.ROTATION_90:
                    return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case android.view.Surface.ROTATION_180:
                    return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case android.view.Surface.ROTATION_270:
                    return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    break;
            }
        } catch (Throwable ignored) {}
        return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** Apply the {@code rotateLocked} state: take the current orientation, disable the auto-rotate
     *  OrientationEventListener so nothing overrides it, and ask Android to hold it via
     *  {@code setRequestedOrientation}. Called on button tap AND onResume (when the flag is
     *  restored from prefs). */
    private void applyRotationLock() {
        // A pending rotation is cancelled first, so a runnable already queued cannot override the
        // lock a moment later.
        try { handler.removeCallbacks(applyPendingRotation); } catch (Throwable ignored) {}
        try {
            pendingRotationZone = 0; pendingRotationSinceMs = 0;
            // Stop the OrientationEventListener so it doesn't override
            // our setRequestedOrientation call until the user toggles the lock off.
            try { if (orientationListener != null) orientationListener.disable(); } catch (Throwable ignored) {}
            int fixed = currentFixedOrientation();
            // Remember the held orientation for later comparisons.
            lastRequestedRotation = fixed;
            setRequestedOrientation(fixed);
        } catch (Throwable ignored) {}
    }

    /** Lock-button tap: flip, persist in "vd_player" so the lock survives the next video and app
     *  restarts, refresh the button, and apply (or release) the orientation lock. */
    private void toggleRotateLock() {
        rotateLocked = !rotateLocked;
        try { getSharedPreferences("vd_player", MODE_PRIVATE).edit()
                .putBoolean("rotateLocked", rotateLocked).apply(); } catch (Throwable ignored) {}
        refreshRotateLockButton();
        // Unlocking only re-enables the listener; the held orientation stays requested until the
        // listener commits a different zone.
        try {
            if (rotateLocked) {
                applyRotationLock();
                showIndicator(getString(R.string.player_rotate_lock_on));
            } else {
                // Release: re-enable the OrientationEventListener so auto-rotate works again.
                try { if (orientationListener != null) orientationListener.enable(); } catch (Throwable ignored) {}
                showIndicator(getString(R.string.player_rotate_lock_off));
            }
        } catch (Throwable ignored) {}
    }

    /** Hook invoked from the dimensions-known path of {@link #applyVideoLayout}; it only marks the
     *  current video as handled and forces no orientation. */
    private void maybeAutoOrientation(int vw, int vh) {
        // The dimensions are not used. Only the flag changes, and onNewIntent clears it again for
        // the next video.
        autoOrientationDone = true;
    }

    // Toggle background playback mode. When ON, leaving the screen keeps playback alive via the
    // service; when OFF, leaving the screen pauses.
    private void toggleBackgroundMode() {
        if (!bound || service == null) return;
        // The new mode is computed from the service's current mode rather than from a local copy,
        // so the button cannot drift out of step with the service.
        boolean newBg = !service.isBackgroundMode();
        service.setBackgroundMode(newBg);
        refreshBgButton();
        Toast.makeText(this, newBg ? R.string.bg_on : R.string.bg_off, Toast.LENGTH_SHORT).show();
    }

    /** "Play as audio" - stop the video playback (so there is no double audio), open the same uri
     *  in MusicPlayerActivity at the position reached, and finish this Activity. */
    private void switchToBackgroundAudio() {
        if (uriStr == null || uriStr.isEmpty()) return;
        int position = 0;
        try { if (bound && service != null) position = service.getPosition(); } catch (Throwable ignored) {}

        // Stopping first means the music player starts its copy of the file without a second audio
        // stream. finish then runs onDestroy, and since enteredBackground is false there, the
        // video service is stopped as well.
        try { if (bound && service != null) service.stopPlayback(); } catch (Throwable ignored) {}

        ArrayList<String> uris = new ArrayList<>(); uris.add(uriStr);
        ArrayList<String> titles = new ArrayList<>(); titles.add(titleStr != null ? titleStr : "");
        Intent ai = new Intent(this, MusicPlayerActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MusicPlayerActivity in the task is reused
        // with this one-track list, index 0 and the position reached, rather than a second copy
        // being stacked.
        ai.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ai.putStringArrayListExtra("uris", uris);
        ai.putStringArrayListExtra("titles", titles);
        ai.putExtra("index", 0);
        ai.putExtra("position", position);
        try { startActivity(ai); } catch (Throwable ignored) {}
        Toast.makeText(this, R.string.video_as_audio, Toast.LENGTH_SHORT).show();
        // Finishing right after startActivity makes back from the music player skip this screen.
        finish();
    }

    /** Tint the top-bar background button cyan when on, grey when off. */
    private void refreshBgButton() {
        if (bgBtn == null) return;
        // While unbound the button shows the off colour, whatever mode the service will report
        // once connected.
        boolean on = false;
        if (bound && service != null) { try { on = service.isBackgroundMode(); } catch (Throwable ignored) {} }
        try { bgBtn.setColorFilter(on ? 0xFF00E5FF : 0xFFAAAAAA, PorterDuff.Mode.SRC_IN); } catch (Throwable ignored) {}
    }

    // Toggle playback. The state is read BEFORE toggling and the new state computed as !wasPlaying,
    // so the center button shows the right icon immediately.
    private void togglePlayback() {
        // Example: while playing, wasPlaying is true, toggle pauses, and syncBarsAndCenter(false)
        // shows the bars with the play icon. While unbound the call passes false, so the bars just
        // show.
        boolean wasPlaying = false;
        if (bound && service != null) {
            try { wasPlaying = service.isPlaying(); } catch (Throwable ignored) {}
        }
        if (bound && service != null) {
            try { service.toggle(); } catch (Throwable ignored) {}
        }
        // The icon comes from the predicted state rather than from a new service query, because
        // the service may not have switched yet.
        try { syncBarsAndCenter(bound && service != null && !wasPlaying); } catch (Throwable ignored) {}
    }

    /** Sets the center play/pause icon, shows the bars when playback stopped, and re-arms the
     *  bar auto-hide. */
    private void syncBarsAndCenter(boolean playingNow) {
        if (centerPlayBtn != null) {
            try {
                centerPlayBtn.setImageResource(playingNow ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
                centerPlayBtn.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
            } catch (Throwable ignored) {}
        }
        // Pausing forces the bars into view so the controls are reachable. Playing does not hide
        // them here; the timer does.
        if (!playingNow) { barsVisible = true; topBar.setVisibility(View.VISIBLE); bottomBar.setVisibility(View.VISIBLE); refreshBgButton(); }
        // Re-armed even after a pause, so the bars hide three seconds later whether or not
        // playback runs.
        scheduleHideBars();
    }

    /**
     * Latches the unsupported overlay once per video so its text is not rebuilt every tick.
     * onNewIntent clears it together with the overlay.
     */
    private boolean unsupportedShown = false;
    private void startPoller() {
        // The runnable re-posts itself after every tick, even when a step throws, because the
        // catch below swallows the exception. The return statements inside the try skip the
        // re-post, so finishing stops the loop.
        poller = new Runnable() {
            public void run() {
                try {
                    if (bound && service != null) {
                        int state = service.getState();
                        // STATE_CLOSED closes the player silently. STATE_UNSUPPORTED shows the overlay
                        // and keeps the Activity open. STATE_ERROR shows one toast and then closes.
                        if (state == VideoPlaybackService.STATE_CLOSED) { finish(); return; }
                        // unsupported source: show a message overlay instead of closing.
                        if (state == VideoPlaybackService.STATE_UNSUPPORTED && !unsupportedShown) {
                            unsupportedShown = true;
                            String info = "";
                            try { info = service.getUnsupportedInfo(); } catch (Throwable ignored) {}
                            String msg = getString(R.string.player_unsupported);
                            // technical details from the service appended when available.
                            if (info != null && !info.isEmpty()) msg = msg + "\n" + getString(R.string.player_unsupported_detail, info);
                            unsupportedView.setText(msg);
                            unsupportedView.setVisibility(View.VISIBLE);
                        }
                        if (state == VideoPlaybackService.STATE_ERROR && !errorShown) {
                            errorShown = true;
                            Toast.makeText(VideoPlayerActivity.this, R.string.player_error, Toast.LENGTH_SHORT).show();
                            finish(); return;
                        }
                        // Both values are read from the service in the same tick. Nothing below is
                        // updated until the duration is positive, so an unknown length leaves the
                        // bar and times untouched.
                        int duration = service.getDuration(), current = service.getPosition();
                        if (duration > 0) {
                            if (seekBar.getMax() != duration) seekBar.setMax(duration);
                            totTimeView.setText(LibraryHelper.fmtDuration(duration));
                            // A swipe-seek preview or thumb drag owns the bar until it ends, and
                            // the next tick after that snaps it back to the real position.
                            if (!userSeeking && !previewSeek) { seekBar.setProgress(current); curTimeView.setText(LibraryHelper.fmtDuration(current)); }
                        }
                        playBtn.setImageResource(service.isPlaying() ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
                        // Video dimensions become known a moment after playback starts - check on
                        // every tick.
                        try { applyVideoLayout(); } catch (Throwable ignored) {}
                        // Frame-stall watchdog: detect a silent freeze (playing but no frames
                        // arriving) and let the service recover. Gated by
                        // activityResumed+surfaceReady so background/paused never false-trips.
                        try {
                            // Example: while visible and playing, frames stop at count 500 at t =
                            // 10000 ms. The ticks at 10500 to 12500 see the same count, and the
                            // one at 13000 sees 3000 ms > 2500, so handleFrameStall runs once.
                            // frameCount > 0 keeps a video that never rendered from being
                            // reported.
                            if (!activityResumed || !surfaceReady || !service.isPlaying()) {
                                lastFrameCount = frameCount; lastFrameWallMs = SystemClock.uptimeMillis(); frameStallNotified = false;
                            } else if (frameCount != lastFrameCount) {
                                // Frames advancing; clear the notified latch so a
                                // later freeze can be caught again.
                                lastFrameCount = frameCount; lastFrameWallMs = SystemClock.uptimeMillis(); frameStallNotified = false;
                            } else if (frameCount > 0 && !frameStallNotified && SystemClock.uptimeMillis() - lastFrameWallMs > 2500) {
                                frameStallNotified = true; // one-shot per stall
                                service.handleFrameStall();
                            }
                        } catch (Throwable ignored) {}
                        // The centre button is refreshed every tick as well, so its visibility
                        // follows barsVisible within 500 ms even when a path above changed
                        // barsVisible without touching it.
                        boolean playing = service.isPlaying();
                        if (centerPlayBtn != null) {
                            centerPlayBtn.setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
                            centerPlayBtn.setVisibility(barsVisible ? View.VISIBLE : View.GONE);
                        }
                    }
                } catch (Throwable ignored) {}
                // A fixed 500 ms period gives the seek bar and times half-second resolution.
                handler.postDelayed(this, 500);
            }
        };
        handler.post(poller);
    }

    private void scheduleHideBars() {
        // Only one hide is ever pending, so each call pushes the hide to three seconds after the
        // latest interaction.
        if (hideBarsRunnable != null) handler.removeCallbacks(hideBarsRunnable);
        hideBarsRunnable = () -> { barsVisible = false; topBar.setVisibility(View.GONE); bottomBar.setVisibility(View.GONE); if (centerPlayBtn != null) centerPlayBtn.setVisibility(View.GONE); };
        // A new runnable is built on every call, so the field always names the one that
        // removeCallbacks must cancel.
        handler.postDelayed(hideBarsRunnable, 3000);
    }

    /** Show the top/bottom bars and the center button, then re-arm the auto-hide. Called on a tap
     *  while playing with the bars hidden. */
    private void showBars() {
        // Used only for a tap while playing with the bars hidden. A tap with the bars shown pauses
        // instead, through togglePlayback.
        barsVisible = true;
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        if (centerPlayBtn != null) centerPlayBtn.setVisibility(View.VISIBLE);
        refreshBgButton(); // keep the background icon colour in sync when we re-show the bars
        scheduleHideBars();
    }

    /** Video list button: show/create the popup overlay + load the video
     *  list. */
    private void showVideoList() {
        try {
            // Building the overlay may silently fail to happen when rootView is not set yet, which
            // is why the null check follows.
            ensureVideoListOverlay();
            if (videoListOverlay == null) return;
            videoListOverlay.setVisibility(View.VISIBLE);
            loadVideoListRows();
        } catch (Throwable ignored) {}
    }

    private void hideVideoList() {
        try { if (videoListOverlay != null) videoListOverlay.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }

    /** Build (once) a right-aligned video list overlay. Picking a video switches THIS Activity via
     *  onNewIntent. */
    private void ensureVideoListOverlay() {
        // Built once and added last to the root, so it draws above the bars and catches touches
        // before them. Later calls only show it again.
        if (videoListOverlay != null || rootView == null) return;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xCC000000);           // semi-dim so the video below
        overlay.setVisibility(View.GONE);                  // shows through; hidden by default
        // tap anywhere outside the panel -> dismiss.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideVideoList(); }
        });

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);                          // eat taps so they don't leak to the overlay
        panel.setBackgroundColor(0xFF000000);
        TextView header = new TextView(this);
        header.setText(getString(R.string.lib_video));
        header.setTextSize(16);
        header.setTextColor(0xFFFFFFFF);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(dp(16), dp(16), dp(16), dp(12));
        panel.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        videoListRows = rows;

        // Example: a 1080 px screen at density 3 gives min(1260, 885), so the panel is 885 px
        // wide, right-aligned, and the dimmed overlay stays visible to its left.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                Math.min(dp(420), (int) (screenW * 0.82f)), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT);
        overlay.addView(panel, panelLp);
        videoListOverlay = overlay;
        // Added as a full-screen child, so a tap anywhere outside the panel reaches the overlay's
        // own listener and closes the list.
        rootView.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void loadVideoListRows() {
        // A new plain thread per opening loads the library off the UI thread. The result is always
        // handed back through runOnUiThread, even when the load threw and the list is null.
        new Thread(new Runnable() {
            @Override public void run() {
                List<LibraryHelper.Track> videos = null;
                try { videos = LibraryHelper.loadVideos(VideoPlayerActivity.this); } catch (Throwable ignored) {}
                final List<LibraryHelper.Track> videosF = videos;
                runOnUiThread(new Runnable() {
                    @Override public void run() { buildVideoListRows(videosF); }
                });
            }
        }).start();
    }

    private void buildVideoListRows(List<LibraryHelper.Track> videos) {
        try {
            if (videoListRows == null) return;
            // Rows are rebuilt from scratch on every opening, so reopening never duplicates
            // entries and always reflects the current uri.
            videoListRows.removeAllViews();
            boolean hasVideos = videos != null && !videos.isEmpty();
            if (!hasVideos) {
                TextView empty = new TextView(this);
                empty.setText(R.string.lib_no_videos);
                empty.setTextSize(15);
                empty.setTextColor(0xFFAAAAAA);
                empty.setPadding(dp(16), dp(16), dp(16), dp(16));
                videoListRows.addView(empty);
                return;
            }
            for (final LibraryHelper.Track v : videos) {
                // The row of the playing video is highlighted and keeps its play glyph visible on
                // top of its thumbnail.
                boolean isCurrent = v.uri != null && v.uri.equals(uriStr);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(12), dp(12), dp(12));
                if (isCurrent) {
                    android.graphics.drawable.GradientDrawable hl = new android.graphics.drawable.GradientDrawable();
                    hl.setColor(0xFF16233D);
                    hl.setCornerRadius(dp(12));
                    row.setBackground(hl);
                }
                // Thumbnail container - 84x48 dp, dark fallback with a play glyph
                FrameLayout thumb = new FrameLayout(this);
                android.graphics.drawable.GradientDrawable thumbBg = new android.graphics.drawable.GradientDrawable();
                thumbBg.setColor(0xFF16233D);
                thumbBg.setCornerRadius(dp(8));
                thumb.setBackground(thumbBg);
                LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(dp(84), dp(48));
                thumbLp.rightMargin = dp(12);
                thumb.setLayoutParams(thumbLp);
                final android.widget.ImageView thumbIv = new android.widget.ImageView(this);
                thumbIv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                // The tag records which uri this view shows. loadVideoThumb compares it before
                // setting a bitmap, so a late load never lands on a row that shows another video.
                thumbIv.setTag(v.uri);
                thumbIv.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(8)); }
                });
                thumbIv.setClipToOutline(true);
                thumb.addView(thumbIv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                TextView playIcon = new TextView(this);
                playIcon.setText("\u25B6");
                playIcon.setTextSize(16);
                playIcon.setTextColor(isCurrent ? 0xFF00E5FF : 0xFFAAAAAA);
                playIcon.setGravity(Gravity.CENTER);
                thumb.addView(playIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                row.addView(thumb);
                // On a cached or loaded thumbnail the play glyph is hidden, except on the current
                // row. Without a thumbnail the dark background and glyph remain.
                bindVideoThumb(thumbIv, playIcon, v.uri, isCurrent);

                LinearLayout info = new LinearLayout(this);
                info.setOrientation(LinearLayout.VERTICAL);
                TextView vTitle = new TextView(this);
                vTitle.setText(v.title != null ? v.title : "");
                vTitle.setTextSize(15);
                vTitle.setTextColor(isCurrent ? 0xFF00E5FF : 0xFFFFFFFF);
                if (isCurrent) vTitle.setTypeface(null, Typeface.BOLD);
                vTitle.setMaxLines(1);
                vTitle.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(vTitle);
                TextView vSubtitle = new TextView(this);
                vSubtitle.setText(LibraryHelper.subtitle(v));
                vSubtitle.setTextSize(12);
                vSubtitle.setTextColor(0xFFAAAAAA);
                info.addView(vSubtitle);
                row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { playVideoFromList(v); }
                });
                videoListRows.addView(row);
            }
        } catch (Throwable ignored) {}
    }

    private void bindVideoThumb(android.widget.ImageView target, TextView playIcon, final String uri, final boolean isCurrent) {
        try {
            // ContentResolver.loadThumbnail exists only from API 29, so older devices keep the
            // fallback glyph for every row.
            if (uri == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return;
            // A cache hit is applied synchronously, which avoids a flash of the fallback glyph
            // when the list is reopened.
            Bitmap cached; synchronized (videoThumbCache) { cached = videoThumbCache.get(uri); }
            if (cached != null) { target.setImageBitmap(cached); playIcon.setVisibility(isCurrent ? View.VISIBLE : View.GONE); return; }
            videoThumbExecutor.execute(new Runnable() {
                @Override public void run() { loadVideoThumb(uri, target, playIcon, isCurrent); }
            });
        } catch (Throwable ignored) {}
    }

    /** Generate a video frame thumbnail via ContentResolver.loadThumbnail -
     * called on the thumb executor; result goes to cache + onto the ImageView. */
    void loadVideoThumb(final String uri, final android.widget.ImageView target, final TextView playIcon, final boolean isCurrent) {
        android.graphics.Bitmap bmp = null;
        // Requests a 360x204 thumbnail with no cancellation signal. Any failure leaves the bitmap
        // null, nothing is cached, and the next opening tries again.
        try { bmp = getContentResolver().loadThumbnail(Uri.parse(uri), new android.util.Size(360, 204), null); } catch (Throwable ignored) {}
        final android.graphics.Bitmap bmpF = bmp;
        // Only successful loads are cached, under the same lock used by bindVideoThumb.
        if (bmpF != null) synchronized (videoThumbCache) { videoThumbCache.put(uri, bmpF); }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (bmpF == null) return;
                    if (!uri.equals(target.getTag())) return; // view was rebound before the load finished
                    target.setImageBitmap(bmpF); playIcon.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Switch to the picked video in this Activity (no destroy+recreate) via onNewIntent. */
    private void playVideoFromList(LibraryHelper.Track v) {
        hideVideoList();
        // The list closes first, so picking the row of the video already playing only dismisses
        // it.
        if (v == null || v.uri == null || v.uri.equals(uriStr)) return;
        try {
            Intent ni = new Intent(this, VideoPlayerActivity.class);
            ni.putExtra("uri", v.uri);
            ni.putExtra("title", v.title);
            // setIntent makes getIntent report the picked video as well. With no "position" extra,
            // onNewIntent starts it at 0.
            setIntent(ni);
            onNewIntent(ni);
        } catch (Throwable ignored) {}
    }

    private void showIndicator(String text) {
        indicatorView.setText(text);
        indicatorView.setVisibility(View.VISIBLE);
        // Cancelling and re-posting on every call keeps the indicator up throughout a continuous
        // gesture. It disappears 800 ms after the last update.
        handler.removeCallbacks(hideIndicator);
        handler.postDelayed(hideIndicator, 800);
    }
    /** Format a speed multiplier without trailing zeros for the speed indicator (2x, 1.5x, 1.25x). */
    private static String fmtSpeed(float s) {
        // Locale.US guarantees a '.' separator for the trimming below. Example: 1.5 becomes
        // "1.50", then "1.5", giving "1.5x"; 2 becomes "2.00", then "2.", then "2", giving "2x".
        String t = String.format(java.util.Locale.US, "%.2f", s);
        while (t.endsWith("0")) t = t.substring(0, t.length() - 1);
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        return t + "x";
    }

    /**
     * Returns true for every event so the root keeps receiving the whole gesture, including the
     * final ACTION_UP that decides between a tap and a swipe.
     */
    private boolean handleTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Screen width from the display metrics, not the view width. It sets both the seek scale
        // and the left/right split between brightness and volume.
        int w = getResources().getDisplayMetrics().widthPixels;

        if (action == MotionEvent.ACTION_DOWN) {
            // Every per-gesture flag is cleared here, so nothing from the previous gesture, such
            // as an engaged pinch or a decided mode, leaks into the next one.
            downX = ev.getX(); downY = ev.getY(); pointersAtDown = 1; swiping = false; gestureMode = 0; seekMode = false; speedMode = false; twoFingerTouch = false; pinchEngaged = false;
            // Baselines are read only when bound, so a gesture begun before binding reuses the
            // previous values. A window brightness below zero means no override, and 0.5 is then
            // used as the start.
            if (bound && service != null) { seekBasePos = service.getPosition(); volStart = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0; try { WindowManager.LayoutParams lp = getWindow().getAttributes(); brightStart = lp.screenBrightness >= 0 ? lp.screenBrightness : 0.5f; } catch (Throwable e) { brightStart = 0.5f; } }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            pointersAtDown = ev.getPointerCount();
            // When a second finger lands, a single-finger seek preview is abandoned and the bar
            // restored to seekBasePos. The starting distance and midpoint are recorded for the
            // pinch threshold, panning and speed. A third finger changes nothing.
            if (pointersAtDown == 2) { twoFingerTouch = true; swiping = true; gestureMode = 0; if (seekMode) { seekMode = false; previewSeek = false; if (seekBar != null) seekBar.setProgress(seekBasePos); if (curTimeView != null) curTimeView.setText(LibraryHelper.fmtDuration(seekBasePos)); } pinchEngaged = false; float dx0 = ev.getX(0) - ev.getX(1), dy0 = ev.getY(0) - ev.getY(1); pinchStartDist = (float) Math.sqrt(dx0*dx0 + dy0*dy0); lastMidX = (ev.getX(0) + ev.getX(1)) / 2f; lastMidY = (ev.getY(0) + ev.getY(1)) / 2f; speedStartY = lastMidY; speedMode = false; }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Only moves with exactly two pointers run the pinch, pan and speed logic. With three
            // or more, the twoFingerTouch check below swallows the move.
            if (ev.getPointerCount() == 2) {
                // 2-finger: pinch = distance ratio -> curScale, pan = midpoint delta, otherwise vertical swipe = speed
                float dist = (float) Math.sqrt((ev.getX(0)-ev.getX(1))*(ev.getX(0)-ev.getX(1)) + (ev.getY(0)-ev.getY(1))*(ev.getY(0)-ev.getY(1)));
                float midX = (ev.getX(0)+ev.getX(1))/2f, midY = (ev.getY(0)+ev.getY(1))/2f;
                // Example at density 3, where dp(24) = 72 px: from a 400 px start, a pinch engages
                // at 472 px, since 72 px is also 18%. From a 2000 px start it needs 100 px,
                // because 72 px would only be 3.6%.
                boolean handled = false;
                // Engage pinch once the finger distance changed by at least 24dp and 5%;
                // once engaged it stays on for the rest of the gesture.
                if (!pinchEngaged && !speedMode && pinchStartDist > 0f
                        && Math.abs(dist - pinchStartDist) >= dp(24)
                        && Math.abs(dist / pinchStartDist - 1f) >= 0.05f) {
                    pinchEngaged = true;
                    // Pinching from fill switches back to fit first.
                    if (zoomToFill) { zoomToFill = false; refreshZoomBtn(); resetPinchTransform(); applyZoomLayout(); }
                    pinchAnchorDist = dist; pinchAnchorScale = curScale;
                }
                // Example: engaged at 472 px with curScale 1, spreading to 944 px gives 2. The
                // result is clamped to 1..3, and the anchor makes the scale continuous from the
                // moment of engagement.
                if (pinchEngaged && pinchAnchorDist > 0f) { curScale = Math.max(1f, Math.min(3f, pinchAnchorScale * dist / pinchAnchorDist));
                    textureView.setScaleX(curScale); textureView.setScaleY(curScale);
                    if (curScale <= 1f) { curScale = 1f; panX = 0f; panY = 0f; textureView.setTranslationX(0f); textureView.setTranslationY(0f); }
                    // Always show zoom % during pinch.
                    showIndicator("\uD83D\uDD0D " + (int)(curScale*100) + "%");
                    handled = true;
                }
                // A view scaled about its centre extends (curScale - 1) * size / 2 beyond each
                // edge, so the pan is clamped to that. Example: width 1080 at scale 2 allows panX
                // in -540..540, which never uncovers the edge of the frame.
                if (curScale > 1f) { panX += midX - lastMidX; panY += midY - lastMidY; panX = Math.max(-(curScale-1f)*textureView.getWidth()/2f, Math.min( (curScale-1f)*textureView.getWidth()/2f, panX)); panY = Math.max(-(curScale-1f)*textureView.getHeight()/2f, Math.min( (curScale-1f)*textureView.getHeight()/2f, panY)); textureView.setTranslationX(panX); textureView.setTranslationY(panY); handled = true; }
                // Updated on every move, even when nothing panned, so the pan always adds only the
                // movement since the previous event.
                lastMidX = midX; lastMidY = midY;
                if (handled) return true;
                // 2-finger vertical speed only when neither pinching nor panning.
                if (!speedMode && Math.abs(midY - speedStartY) > 60f) speedMode = true;
                // Reached only while no pinch has engaged and the view is unzoomed. Example: a
                // midpoint 150 px above its start gives 1 + 150/300 = 1.5x, and 150 px below gives
                // 0.5x. Values are clamped to 0.5..2.
                if (speedMode) { float newSpeed = Math.max(0.5f, Math.min(2f, 1f + (speedStartY - midY) / 300f)); curSpeed = newSpeed; if (bound && service != null) service.setSpeed(newSpeed); showIndicator("\u23E9 " + fmtSpeed(newSpeed)); }
                return true;
            }
            // Once two fingers have touched, the moves made after one of them lifts are ignored,
            // so a finger lifting late cannot start a seek or volume change.
            if (twoFingerTouch) return true; // swallow the rest of a two-finger gesture
            // dx and dy are measured from ACTION_DOWN, not from the previous move.
            float dx = ev.getX() - downX, dy = ev.getY() - downY, ax = Math.abs(dx), ay = Math.abs(dy);
            if (gestureMode == 0) {
                // The slop is 24 dp, so a small jitter of a tap never picks a mode and still
                // counts as a tap on ACTION_UP.
                float touchSlop = dp(24);
                if (Math.max(ax, ay) < touchSlop) return true;
                // An axis wins when it is 25% longer than the other. A diagonal waits until the
                // movement passes three times the slop and then takes the longer axis, with ties
                // going vertical. Example with a 72 px slop: dx 80, dy 70 keeps waiting.
                if (ay > ax * 1.25f) gestureMode = 2; else if (ax > ay * 1.25f) gestureMode = 1; else { if (Math.max(ax, ay) < touchSlop * 3f) return true; gestureMode = ay >= ax ? 2 : 1; }
                swiping = true;
            }
            if (gestureMode == 1) {
                // With the duration unknown there is no target, so seekMode is cleared again and
                // lifting the finger seeks nowhere.
                seekMode = true; previewSeek = true; int duration = (bound && service != null) ? service.getDuration() : 0;
                // A full-width swipe spans the whole duration. Example: 600000 ms at 1080 px gives
                // about 555.6 ms per px, so dx = 216 px previews +120000 ms (+120s). The target is
                // clamped to 0..duration.
                if (duration > 0) { int maxSeek = Math.max(w, 1); float span = duration / (float) maxSeek; seekTarget = (int) Math.max(0f, Math.min((float) duration, seekBasePos + dx * span)); int delta = (seekTarget - seekBasePos) / 1000;
                    showIndicator((delta < 0 ? "\u23EA " : "\u23E9 ") + LibraryHelper.fmtDuration(seekTarget) + " (" + (delta >= 0 ? "+" : "") + delta + "s)");
                    if (seekBar != null) { seekBar.setMax(duration); seekBar.setProgress(seekTarget); } if (curTimeView != null) curTimeView.setText(LibraryHelper.fmtDuration(seekTarget)); }
                else seekMode = false;
            } else {
                // Upward motion is positive, as a fraction of the screen height. downX picks the
                // side, so the gesture keeps controlling the same value even if the finger crosses
                // the middle.
                float adj = (-dy / getResources().getDisplayMetrics().heightPixels);
                // Volume covers its full range in half the screen height. Example: max 15, start
                // 5, swipe up 25%: 5 + 0.25 * 2 * 15 = 12.5, giving step 12. Brightness uses adj
                // directly, with a 5% floor.
                if (downX > w * 0.5f) { if (audioManager != null) { int vol = (int) Math.max(0f, Math.min(maxVolume, volStart + adj * 2f * maxVolume)); audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0); showIndicator("\uD83D\uDD0A " + vol + "/" + maxVolume); } }
                else { float br = Math.max(0.05f, Math.min(1f, brightStart + adj)); try { WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = br; getWindow().setAttributes(lp); } catch (Throwable ignored) {} showIndicator("\u2600 " + (int)(br * 100) + "%"); }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The seek is committed on ACTION_CANCEL as well as on ACTION_UP, but never after a
            // second finger landed, since that cancelled the preview.
            if (seekMode && !twoFingerTouch && bound && service != null) service.seekTo(seekTarget);
            previewSeek = false;
            // A tap is an ACTION_UP with no swipe. While playing, bars shown means pause and bars
            // hidden means show bars; while paused it starts playing. Nothing happens while
            // unbound.
            if (!swiping && !twoFingerTouch && action == MotionEvent.ACTION_UP) { if (bound && service != null) try { if (service.isPlaying()) { if (barsVisible) togglePlayback(); else showBars(); } else togglePlayback(); } catch (Throwable ignored) {} }
            swiping = false; gestureMode = 0; seekMode = false; twoFingerTouch = false; pinchEngaged = false; speedMode = false;
            // After an unzoomed gesture any leftover pan is dropped, so the video is centred
            // again.
            if (curScale <= 1f) { panX = 0f; panY = 0f; textureView.setTranslationX(0f); textureView.setTranslationY(0f); }
            return true;
        }
        return true;
    }

    /** Maps a sensor zone (1 = upright, 2 = around 90 degrees, 3 = around 270 degrees) to a
     *  setRequestedOrientation value. */
    public static int rotationForZone(int zone) {
        // The auto-rotate listener and the hold runnable both use this mapping, so their
        // comparisons with lastRequestedRotation agree. Zone 0 and unknown zones map to PORTRAIT.
        switch (zone) {
            case 2:  return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case 3:  return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            default: return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}
