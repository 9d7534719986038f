/*
 * Builds a full-screen music player entirely in code and drives it through a bound
 * MusicPlaybackService. onCreate starts and binds the service, lays out the cover art, title, seek
 * bar, transport and mode buttons, and stacks two slide-up sheets (queue and equalizer) above the
 * main scroll view inside one FrameLayout. Taps call the service only after the connection
 * callback has set both bound and service. A Handler poller re-reads position, title, play state
 * and index every 500 ms, or every 1000 ms in power saving, and rebuilds dependent views when the
 * index changes. Cover art and artist are read on a background thread and applied only if that
 * track is still the probed one.
 */
package com.ixdelio.ytdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnApplyWindowInsetsListener;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicPlayerActivity extends Activity {
    /**
     * Display labels for the preset buttons, paired by index with PRESET_KEYS. buildEqPanel lays
     * them out two per row, so these 16 entries give 8 rows. Reordering one array without the
     * other would attach a label to the wrong preset.
     */
    private static final String[] PRESET_LABELS = {
        "Custom", "Bass booster", "Vocal booster", "Treble booster", "Normal", "Pop", "HipHop", "Rock",
        "Electronic", "Heavy metal", "R&B", "Folk", "Dance", "Jazz", "Classic", "Latin"
    };
    /**
     * Keys in the normalized form that normalizePresetName produces, so device preset names can be
     * matched against them. "custom" is treated specially by applyEqPresetKey and eqActiveKey. The
     * other keys either match a device preset or pick a curve in curveAnchors.
     */
    private static final String[] PRESET_KEYS = {
        "custom", "bassbooster", "vocalbooster", "treblebooster", "normal", "pop", "hiphop", "rock",
        "electronic", "heavymetal", "randb", "folk", "dance", "jazz", "classic", "latin"
    };

    /**
     * Per-sheet drag tracking, shared by the sheet's SheetScrollView and its handle strip through
     * handleSheetTouch. candidate means a touch went down and could still become a drag.
     * needAnchor asks the next MOVE to restart the drag from the finger's current position.
     * dragging is true while the sheet follows the finger. startY and startTrans hold the raw Y
     * and the translation at the anchor. lastY and lastT hold the latest move, which is used to
     * compute the release velocity.
     */
    private static final class SheetState {
        boolean candidate = false;
        boolean needAnchor = false;
        boolean dragging = false;
        float startY = 0f;
        float startTrans = 0f;
        float lastY = 0f;
        long lastT = 0L;
    }

    /**
     * Set whenever the user closes the queue sheet (back key, queue button or a downward drag) and
     * cleared when the queue button opens it.
     */
    private boolean queueHiddenByUser = false;
    /**
     * True only after the metadata probe for the current uri reported a video stream. It controls
     * whether videoBtn is shown and whether back returns to the video player.
     */
    private boolean currentIsVideo = false;
    private ImageView videoBtn;
    /**
     * The outer FrameLayout that holds the main scroll view and both sheets. sheetHeight prefers
     * its height when it is taller than the sheet.
     */
    private FrameLayout rootFrame;

    /**
     * Set and cleared together with bound by conn. Every caller checks both fields before using
     * the service, so taps made before binding completes do nothing.
     */
    private MusicPlaybackService service;
    private boolean bound = false;

    private TextView artistView;

    private ScrollView queueSheetScroll;
    private ScrollView eqSheetScroll;

    private TextView titleView;
    private TextView heartBtn;
    private ImageView artImage;
    private TextView artFallback;
    private SeekBar seekBar;
    private TextView curTimeView;
    private TextView totTimeView;
    private ImageView playBtn;
    private TextView queueMiniPlayBtn;
    private LinearLayout queuePanel;
    private LinearLayout eqPanel;
    private FrameLayout queueSheet;
    private FrameLayout eqSheet;
    private final SheetState eqSheetState = new SheetState();
    private final SheetState queueSheetState = new SheetState();

    /**
     * True while the user holds the seek thumb. It stops the poller from moving the bar and the
     * time label under the finger.
     */
    private boolean userSeeking = false;
    private final Handler handler = new Handler();
    private Runnable poller;

    /**
     * Starts at -2 so the first poll counts as an index change even when the service reports -1.
     * That first change runs updateHeart and the metadata probe.
     */
    private int lastIndex = -2;
    /**
     * The uri whose metadata was most recently requested. Background probe results for any other
     * uri are discarded, so a slow probe cannot overwrite a newer track's art.
     */
    private String probedUri = null;

    private Switch eqSwitch;
    private List<SeekBar> eqSliders = new ArrayList<>();
    private List<TextView> eqPresetButtons = new ArrayList<>();
    private List<String> eqPresetKeys = new ArrayList<>();
    /**
     * The service's band level range, set in buildEqPanel. A slider's progress is the level minus
     * eqSliderMin, so progress 0 is the lowest level.
     */
    private int eqSliderMin = 0;
    private int eqSliderMax = 0;

    private ImageView modeSerialBtn, modeRepeatOneBtn, modeShuffleBtn;

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, 20 dp
     * becomes 55.5, which truncates to 55, and 3 dp becomes 8.75, which truncates to 8.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private SharedPreferences prefs(String name) {
        return getSharedPreferences(name, MODE_PRIVATE);

    }
    /**
     * Reads the power-saving flag from the "vd_player" preferences and treats any failure as off.
     * The poller calls this on every tick to choose its delay, and probeTrackMeta calls it to
     * decide whether to skip cover art.
     */
    public boolean powerSaving() {
        try {
            return prefs("vd_player").getBoolean("powerSave", false);
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * Returns a new mutable copy of the stored favorite uris, or an empty set when none are stored
     * or reading fails. The copy matters because the set returned by getStringSet must not be
     * modified in place.
     */
    private Set<String> favorites() {
        try {
            Set<String> s = prefs("vd_favorites").getStringSet("uris", null);
            return s != null ? new HashSet<>(s) : new HashSet<String>();
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }

    /**
     * Read-modify-write of the whole favorites set. Adding a uri already present, or removing one
     * that is absent, leaves the set unchanged but still writes it back.
     */
    private void setFavorite(String uri, boolean on) {
        try {
            Set<String> s = favorites();
            if (on) s.add(uri);
            else s.remove(uri);
            prefs("vd_favorites").edit().putStringSet("uris", s).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chooses the small source caption in queue rows. A uri containing the marker substring gets
     * the app's own label; any other uri, including null, gets "Device".
     */
    private String sourceLabel(String uri) {
        try {
            if (uri != null && uri.contains("VideoDownloader")) return "Snaply";
        } catch (Throwable ignored) {
        }
        return "Device";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.apply(this);
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(0xFF0B1220));
        } catch (Throwable ignored) {
        }

        // Started as well as bound, so the service keeps running after onDestroy unbinds this
        // activity. Each call is wrapped on its own so a failure to start does not prevent the
        // bind.
        try {
            startService(new Intent(this, MusicPlaybackService.class));
        } catch (Throwable ignored) {
        }
        try {
            bindService(new Intent(this, MusicPlaybackService.class), conn, BIND_AUTO_CREATE);
        } catch (Throwable ignored) {
        }

        // Main column inside a ScrollView. fillViewport makes the column at least as tall as the
        // screen when the content is short.
        final ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B1220);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        root.setBackgroundColor(0xFF0B1220);
        scroll.addView(root);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextSize(28f);
        back.setTextColor(Color.WHITE);
        back.setPadding(0, 0, dp(16), 0);
        // Routes through onBackPressed so the on-screen arrow closes open sheets first, exactly as
        // the system back key does.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                onBackPressed();
            }
        });
        topRow.addView(back);
        TextView titleLabel = new TextView(this);
        titleLabel.setText("Snaply");
        titleLabel.setTextSize(18f);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        topRow.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        videoBtn = new ImageView(this);
        videoBtn.setImageResource(R.drawable.ic_video_watch);
        videoBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Hidden until probeTrackMeta finds a video stream in the current track, and then shown by
        // refreshVideoBtn.
        videoBtn.setVisibility(View.GONE);
        videoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                returnToVideo();
            }
        });
        topRow.addView(videoBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        heartBtn = new TextView(this);
        heartBtn.setText("♡");
        heartBtn.setTextSize(26f);
        heartBtn.setTextColor(0xFFDDDDDD);
        heartBtn.setPadding(dp(8), 0, dp(8), 0);
        heartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                toggleHeart();
            }
        });
        topRow.addView(heartBtn);
        TextView moreBtn = new TextView(this);
        moreBtn.setText("⋮");
        moreBtn.setTextSize(26f);
        moreBtn.setTextColor(Color.WHITE);
        moreBtn.setPadding(dp(8), 0, dp(4), 0);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                showOverflowMenu();
            }
        });
        topRow.addView(moreBtn);
        root.addView(topRow);

        // The art area is the screen width minus the root's 20 dp side paddings, with a floor of
        // 240 dp. For example, 1080 px at density 3 gives 1080 − 120 = 960 px, while 600 px at
        // density 3 gives 480 px, which is raised to 720 px.
        int artSize;
        try {
            artSize = getResources().getDisplayMetrics().widthPixels - dp(40);
        } catch (Throwable t) {
            artSize = dp(320);
        }
        if (artSize < dp(240)) artSize = dp(240);
        FrameLayout artHolder = new FrameLayout(this);
        GradientDrawable artBg = new GradientDrawable();
        artBg.setColor(0xFF16233D);
        artBg.setCornerRadius(dp(24));
        artHolder.setBackground(artBg);
        // The bitmap view and the note glyph are stacked at the same height. probeTrackMeta clears
        // the image and shows the glyph, then hides the glyph only if a bitmap was decoded.
        artImage = new ImageView(this);
        artImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artHolder.addView(artImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, artSize));
        artFallback = new TextView(this);
        artFallback.setText("♪");
        artFallback.setTextSize(96f);
        artFallback.setTextColor(0xFF00E5FF);
        artFallback.setGravity(android.view.Gravity.CENTER);
        artHolder.addView(artFallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, artSize));
        LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        artLp.topMargin = dp(28);
        root.addView(artHolder, artLp);

        titleView = new TextView(this);
        titleView.setTextSize(20f);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setGravity(android.view.Gravity.CENTER);
        titleView.setPadding(0, dp(20), 0, dp(4));
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(titleView);

        artistView = new TextView(this);
        artistView.setTextSize(14f);
        artistView.setTextColor(0xFF00E5FF);
        artistView.setGravity(android.view.Gravity.CENTER);
        artistView.setVisibility(View.GONE);
        root.addView(artistView);

        LinearLayout seekRow = new LinearLayout(this);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        seekRow.setPadding(0, dp(16), 0, 0);
        curTimeView = new TextView(this);
        curTimeView.setText("0:00");
        curTimeView.setTextSize(13f);
        curTimeView.setTextColor(0xFFDDDDDD);
        seekRow.addView(curTimeView);
        seekBar = new SeekBar(this);
        // A max of 0 leaves the bar inert until the poller sees a positive duration and sets the
        // real max.
        seekBar.setMax(0);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        slp.leftMargin = dp(12);
        slp.rightMargin = dp(12);
        seekRow.addView(seekBar, slp);
        totTimeView = new TextView(this);
        totTimeView.setText("0:00");
        totTimeView.setTextSize(13f);
        totTimeView.setTextColor(0xFFDDDDDD);
        seekRow.addView(totTimeView);
        root.addView(seekRow);

        LinearLayout transport = new LinearLayout(this);
        transport.setOrientation(LinearLayout.HORIZONTAL);
        transport.setGravity(android.view.Gravity.CENTER);
        transport.setPadding(0, dp(24), 0, 0);
        ImageView prev = new ImageView(this);
        prev.setImageResource(R.drawable.ic_player_prev);
        prev.setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(64)));
        prev.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Transport taps are ignored until the connection has set bound and service.
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (bound && service != null) {
                    service.prev();
                }
            }
        });
        transport.addView(prev);

        playBtn = new ImageView(this);
        playBtn.setImageResource(R.drawable.ic_player_play);
        playBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(84), dp(84)));
        playBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (bound && service != null) {
                    service.toggle();
                }
            }
        });
        transport.addView(playBtn);
        ImageView next = new ImageView(this);
        next.setImageResource(R.drawable.ic_player_next);
        next.setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(64)));
        next.setPadding(dp(8), dp(8), dp(8), dp(8));
        next.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (bound && service != null) {
                    service.next();
                }
            }
        });
        transport.addView(next);
        root.addView(transport);

        LinearLayout extras = new LinearLayout(this);
        extras.setOrientation(LinearLayout.HORIZONTAL);
        extras.setGravity(android.view.Gravity.CENTER_VERTICAL);
        extras.setPadding(0, dp(20), 0, 0);
        GradientDrawable eqBtnBg = new GradientDrawable();
        eqBtnBg.setColor(0xFF16233D);
        eqBtnBg.setCornerRadius(dp(12));
        ImageView eqBtn = new ImageView(this);
        eqBtn.setImageResource(R.drawable.ic_player_eq);
        eqBtn.setBackground(eqBtnBg);
        eqBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        eqBtn.setPadding(dp(4), dp(4), dp(4), dp(4));
        eqBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                toggleEqPanel();
            }
        });
        extras.addView(eqBtn);
        LinearLayout modeGroup = new LinearLayout(this);
        modeGroup.setOrientation(LinearLayout.HORIZONTAL);
        modeGroup.setGravity(android.view.Gravity.CENTER);
        modeSerialBtn = new ImageView(this);
        modeSerialBtn.setImageResource(R.drawable.ic_player_serial);
        GradientDrawable serialBg = new GradientDrawable();
        serialBg.setColor(0xFF16233D);
        serialBg.setCornerRadius(dp(12));
        modeSerialBtn.setBackground(serialBg);
        LinearLayout.LayoutParams serialLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        serialLp.rightMargin = dp(5);
        modeSerialBtn.setLayoutParams(serialLp);
        modeSerialBtn.setPadding(dp(4), dp(4), dp(4), dp(4));
        modeSerialBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onSerialModeClicked();
            }
        });
        modeGroup.addView(modeSerialBtn);

        modeRepeatOneBtn = new ImageView(this);
        modeRepeatOneBtn.setImageResource(R.drawable.ic_player_repeat_one);
        GradientDrawable repeatOneBg = new GradientDrawable();
        repeatOneBg.setColor(0xFF16233D);
        repeatOneBg.setCornerRadius(dp(12));
        modeRepeatOneBtn.setBackground(repeatOneBg);
        LinearLayout.LayoutParams repeatOneLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        repeatOneLp.leftMargin = dp(5);
        repeatOneLp.rightMargin = dp(5);
        modeRepeatOneBtn.setLayoutParams(repeatOneLp);
        modeRepeatOneBtn.setPadding(dp(4), dp(4), dp(4), dp(4));
        modeRepeatOneBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onRepeatOneClicked();
            }
        });
        modeGroup.addView(modeRepeatOneBtn);

        modeShuffleBtn = new ImageView(this);
        modeShuffleBtn.setImageResource(R.drawable.ic_player_shuffle);
        GradientDrawable shuffleBg = new GradientDrawable();
        shuffleBg.setColor(0xFF16233D);
        shuffleBg.setCornerRadius(dp(12));
        modeShuffleBtn.setBackground(shuffleBg);
        LinearLayout.LayoutParams shuffleLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        shuffleLp.leftMargin = dp(5);
        modeShuffleBtn.setLayoutParams(shuffleLp);
        modeShuffleBtn.setPadding(dp(4), dp(4), dp(4), dp(4));
        modeShuffleBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onShuffleModeClicked();
            }
        });
        modeGroup.addView(modeShuffleBtn);

        extras.addView(modeGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Called before binding, so it reads the defaults (repeat 0, no shuffle) and highlights
        // the serial button. The poller repaints all three buttons once the service is connected.
        refreshModeButtons();
        ImageView queueBtn = new ImageView(this);
        queueBtn.setImageResource(R.drawable.ic_player_queue);
        GradientDrawable queueBtnBg = new GradientDrawable();
        queueBtnBg.setColor(0xFF16233D);
        queueBtnBg.setCornerRadius(dp(12));
        queueBtn.setBackground(queueBtnBg);
        queueBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        queueBtn.setPadding(dp(4), dp(4), dp(4), dp(4));
        queueBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                toggleQueuePanel();
            }
        });
        extras.addView(queueBtn);
        root.addView(extras);

        // Both panels start empty and hidden. buildQueuePanel and buildEqPanel fill them each time
        // their sheet is opened.
        queuePanel = new LinearLayout(this);
        queuePanel.setOrientation(LinearLayout.VERTICAL);
        queuePanel.setPadding(dp(20), dp(28), dp(20), dp(24));
        queuePanel.setVisibility(View.GONE);
        eqPanel = new LinearLayout(this);
        eqPanel.setOrientation(LinearLayout.VERTICAL);
        eqPanel.setPadding(dp(20), dp(28), dp(20), dp(24));
        eqPanel.setVisibility(View.GONE);
        // makeSheet also stores each sheet's scroll view in queueSheetScroll or eqSheetScroll. The
        // insets code below needs those fields, so these calls must come first.
        queueSheet = makeSheet(queuePanel, true);
        eqSheet = makeSheet(eqPanel, false);
        // While the thumb is dragged, only the time label follows it. The service is asked to seek
        // once, on release, and userSeeking keeps the poller from fighting the finger in between.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser) {
                    curTimeView.setText(LibraryHelper.fmtDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                userSeeking = false;
                if (bound && service != null) {
                    service.seekTo(sb.getProgress());
                }
            }
        });

        // FrameLayout draws later children on top, so the equalizer sheet lies above the queue
        // sheet, which lies above the main scroll view.
        FrameLayout container = new FrameLayout(this);
        rootFrame = container;
        container.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(queueSheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(eqSheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // One listener serves all three scroll views. Each call pads its own view's bottom by the
        // system-bar inset, using getInsets on API 30 and later and the older bottom inset getter
        // below that.
        try {
            OnApplyWindowInsetsListener insetsListener = new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    try {
                        int bottomPad = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                ? insets.getInsets(android.view.WindowInsets.Type.systemBars()).bottom
                                : insets.getSystemWindowInsetBottom();
                        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPad);
                    } catch (Throwable ignored) {
                    }
                    return insets;
                }
            };
            scroll.setOnApplyWindowInsetsListener(insetsListener);
            queueSheetScroll.setOnApplyWindowInsetsListener(insetsListener);
            eqSheetScroll.setOnApplyWindowInsetsListener(insetsListener);
        } catch (Throwable ignored) {
        }

        // A launcher may pass a list of uris, optional titles, a start index and a start position.
        // The playlist is handed over only when uris is non-empty.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("uris")) {
            final ArrayList<String> uris = intent.getStringArrayListExtra("uris");
            final ArrayList<String> titles = intent.getStringArrayListExtra("titles");
            final int index = intent.getIntExtra("index", 0);
            final int position = intent.getIntExtra("position", 0);
            if (uris != null && !uris.isEmpty()) {
                // Wait for the service binding before handing over the playlist
                handler.postDelayed(new Runnable() {
                    int tries = 0;

                    @Override
                    public void run() {
                        if (bound && service != null) {
                            service.setPlaylist(uris, titles, index);
                            if (position > 0) {
                                service.setStartPosition(position);
                            }
                        } else if (tries++ < 20) {
                            handler.postDelayed(this, 100);
                        }
                    }
                }, 100);
            }
        }

        // The poller starts right away and does nothing until the service is bound, then refreshes
        // the screen on every tick.
        startPoller();

    }

    private void refreshVideoBtn() {
        try {
            if (videoBtn != null) videoBtn.setVisibility(currentIsVideo ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hands the current track over to VideoPlayerActivity. It reads the uri, title and position
     * before stopping playback here, then finishes this activity. CLEAR_TOP with SINGLE_TOP reuses
     * an existing instance of that activity if it is already in the task. It returns false on any
     * failure or when there is no track, so onBackPressed falls back to normal back handling.
     */
    private boolean returnToVideo() {
        try {
            if (!bound || service == null || !service.hasTrack()) return false;
            String uri = currentTrackUri();
            if (uri == null) return false;
            String title = service.getTitle();
            int pos = service.getPosition();
            service.stopPlayback();
            Intent i = new Intent(this, VideoPlayerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("uri", uri);
            i.putExtra("title", title == null ? "" : title);
            if (pos > 0) i.putExtra("position", pos);
            startActivity(i);
            finish();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Back closes the equalizer sheet first, then the queue sheet, then returns to the video
     * player if the track is a video, and only then leaves. The checks look at panel visibility,
     * which stays VISIBLE until a closing slide ends, so a second back press during the slide
     * simply restarts the close.
     */
    @Override
    public void onBackPressed() {
        try {
            if (eqPanel != null && eqPanel.getVisibility() == View.VISIBLE) {
                hideEqPanelAnimated();
                return;
            }
            if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) {
                hideQueuePanelAnimated();
                queueHiddenByUser = true;
                return;
            }
        } catch (Throwable ignored) {
        }
        if (currentIsVideo && returnToVideo()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            // Removes every pending callback, including the poller and any pending playlist
            // handover, so none of them runs against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
        try {
            if (bound) {
                unbindService(conn);
            }
        } catch (Throwable ignored) {
        }
        bound = false;
        super.onDestroy();
    }

    /**
     * Flips favorite membership for the uri at the service's current index and repaints the heart.
     * It does nothing without a track or when the index is outside the uri list.
     */
    private void toggleHeart() {
        try {
            if (!bound || service == null || !service.hasTrack()) return;
            List<String> uris = service.getUris();
            int i = service.getIndex();
            if (i < 0 || i >= uris.size()) return;
            String uri = uris.get(i);
            setFavorite(uri, !favorites().contains(uri));
            updateHeart();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a filled, tinted heart when the current uri is a favorite and an outlined heart
     * otherwise, including when there is no track or the index is out of range.
     */
    private void updateHeart() {
        try {
            boolean liked = false;
            if (bound && service != null && service.hasTrack()) {
                List<String> uris = service.getUris();
                int i = service.getIndex();
                if (i >= 0 && i < uris.size()) liked = favorites().contains(uris.get(i));
            }
            heartBtn.setText(liked ? "♥" : "♡");
            heartBtn.setTextColor(liked ? 0xFF00E5FF : 0xFFDDDDDD);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a sheet as a FrameLayout holding a full-size SheetScrollView that wraps the panel,
     * with a 24 dp drag strip on top carrying a small centered handle bar. The strip forwards
     * touches to handleSheetTouch with fromHandle set to true. The sheet starts GONE and is shown
     * only by openSheet.
     */
    private FrameLayout makeSheet(LinearLayout panel, final boolean isQueue) {
        ScrollView sv = new SheetScrollView(isQueue);
        sv.setBackgroundColor(0xFF0B1220);
        sv.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout dragWrap = new FrameLayout(this);
        View handle = new View(this);
        GradientDrawable hb = new GradientDrawable();
        hb.setColor(0xFFAAAAAA);
        hb.setCornerRadius(dp(3));
        handle.setBackground(hb);
        handle.setAlpha(0.5f);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(dp(40), dp(5));
        hlp.gravity = android.view.Gravity.CENTER;
        handle.setLayoutParams(hlp);
        dragWrap.addView(handle);
        dragWrap.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                try {
                    return handleSheetTouch(isQueue, e, true);
                } catch (Throwable t) {
                    return false;
                }
            }
        });

        FrameLayout sheet = new FrameLayout(this);
        sheet.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sheet.addView(dragWrap, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(24)));
        sheet.setVisibility(View.GONE);
        if (isQueue) queueSheetScroll = sv;
        else eqSheetScroll = sv;
        return sheet;
    }

    /**
     * A ScrollView that gives its scrolling over to a sheet drag when the user pulls down while
     * the content is already at the top.
     */
    private class SheetScrollView extends ScrollView {

        private final boolean isQueue;
        private final int touchSlop;
        private float touchDownY;

        SheetScrollView(boolean isQueue) {
            super(MusicPlayerActivity.this);
            this.isQueue = isQueue;
            touchSlop = ViewConfiguration.get(MusicPlayerActivity.this).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            try {
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDownY = ev.getY();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Pulling down while scrolled to the top starts dragging the sheet
                    if (getScrollY() <= 0 && (ev.getY() - touchDownY) > touchSlop) {
                        SheetState st = isQueue ? queueSheetState : eqSheetState;
                        if (!st.dragging) {
                            st.candidate = true;
                            st.needAnchor = true;
                            return true;

                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            try {
                boolean handled = handleSheetTouch(isQueue, ev, false);
                return handled || super.onTouchEvent(ev);
            } catch (Throwable t) {
                return super.onTouchEvent(ev);
            }
        }
    }

    /**
     * These three accessors map the isQueue flag to the matching sheet, panel and drag state, so
     * the touch and animation code is shared by both sheets.
     */
    private FrameLayout sheetFor(boolean isQueue) {
        return isQueue ? queueSheet : eqSheet;
    }

    private LinearLayout panelFor(boolean isQueue) {
        return isQueue ? queuePanel : eqPanel;
    }

    private SheetState stateFor(boolean isQueue) {
        return isQueue ? queueSheetState : eqSheetState;
    }

    /**
     * Uses the larger of the sheet's height and the root's height, and falls back to the screen
     * height when neither has been laid out. For example, a sheet that has never been laid out
     * reports 0; with a 2000 px root this returns 2000, which is enough to move the sheet fully
     * off screen.
     */
    private float sheetHeight(FrameLayout sheet) {
        int h = sheet != null ? sheet.getHeight() : 0;
        if (rootFrame != null && rootFrame.getHeight() > h) {
            h = rootFrame.getHeight();
        }
        if (h <= 0) return getResources().getDisplayMetrics().heightPixels;
        return h;
    }

    /**
     * Cancels any slide still in progress, places the sheet one full height below its resting
     * position, makes it visible, and slides it to translation 0 over 300 ms. Requesting insets
     * lets the shared insets listener pad the newly shown scroll view.
     */
    private void openSheet(FrameLayout sheet, ScrollView sv, LinearLayout panel) {
        if (sheet == null || panel == null) return;
        try {
            sheet.animate().cancel();
            sheet.setTranslationY(sheetHeight(sheet));
            panel.setVisibility(View.VISIBLE);
            sheet.setVisibility(View.VISIBLE);
            try {
                if (sv != null) sv.requestApplyInsets();
            } catch (Throwable ignored) {
            }
            sheet.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * If the sheet is already hidden, it only hides the panel. Otherwise the sheet slides down by
     * its height over 260 ms, and the end action hides both views and resets the translation to 0.
     */
    private void closeSheetAnimated(final FrameLayout sheet, final LinearLayout panel) {
        if (sheet == null || panel == null) return;
        try {
            if (sheet.getVisibility() != View.VISIBLE) {
                panel.setVisibility(View.GONE);
                return;
            }
            sheet.animate().cancel();
            sheet.animate().translationY(sheetHeight(sheet)).setDuration(260).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    try {
                        sheet.setVisibility(View.GONE);
                        panel.setVisibility(View.GONE);
                        sheet.setTranslationY(0f);
                    } catch (Throwable ignored) {
                    }
                }
            }).start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hides a sheet at once with no animation. toggleQueuePanel uses it so the equalizer sheet
     * disappears before the queue sheet slides in.
     */
    private void hideSheetImmediate(FrameLayout sheet, LinearLayout panel) {
        try {
            if (sheet != null) {
                sheet.animate().cancel();
                sheet.setVisibility(View.GONE);
                sheet.setTranslationY(0f);
            }
            if (panel != null) {
                panel.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shared drag logic for both sheets. It returns true when it consumed the event. The sheet
     * follows the finger downward only, never above its open position, and on release either
     * slides away or snaps back.
     */
    public boolean handleSheetTouch(boolean isQueue, MotionEvent ev, boolean fromHandle) {
        FrameLayout sheet = sheetFor(isQueue);
        if (sheet == null) return false;
        SheetState st = stateFor(isQueue);
        int action = ev.getActionMasked();
        // Records the anchor for a possible drag. It returns fromHandle, so the handle strip
        // claims the whole gesture, while the scroll view declines the DOWN and keeps its normal
        // scrolling.
        if (action == MotionEvent.ACTION_DOWN) {
            st.candidate = true;
            st.dragging = false;
            st.needAnchor = false;
            st.startY = ev.getRawY();
            st.startTrans = sheet.getTranslationY();
            st.lastY = st.startY;
            st.lastT = ev.getEventTime();
            return fromHandle;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Intercepted gesture: this MOVE becomes the new anchor and dragging starts at once,
            // without the 10 dp threshold below.
            if (st.needAnchor) {
                st.needAnchor = false;
                st.dragging = true;
                st.candidate = true;
                st.startY = ev.getRawY();
                st.startTrans = sheet.getTranslationY();
                st.lastY = st.startY;
                st.lastT = ev.getEventTime();
                sheet.animate().cancel();
                sheet.setTranslationY(st.startTrans);
                return true;
            }
            // Without an anchor, a drag starts only after more than 10 dp of downward motion; a
            // move of more than 10 dp upward abandons it. At density 3, for example, 31 px down
            // starts the drag, 31 px up gives the gesture back to scrolling, and anything in
            // between is declined.
            if (!st.dragging) {
                if (!st.candidate) return false;
                float dy = ev.getRawY() - st.startY;
                if (dy > dp(10)) {
                    st.dragging = true;
                    sheet.animate().cancel();
                } else if (dy < -dp(10)) {
                    st.candidate = false;
                    return false;
                } else return false;
            }
            // The new translation is the anchor translation plus the finger's travel, clamped at 0
            // so the sheet cannot rise above its open position.
            float ny = st.startTrans + (ev.getRawY() - st.startY);
            if (ny < 0) ny = 0;
            sheet.setTranslationY(ny);
            st.lastY = ev.getRawY();
            st.lastT = ev.getEventTime();
            return true;
        }
        // Release velocity is in px per second and is measured from the last MOVE. For example, 20
        // px in 16 ms gives 1250 px/s, which counts as a fling. A release without a drag clears
        // the state and is declined.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wasDrag = st.dragging;
            st.dragging = false;
            st.candidate = false;
            st.needAnchor = false;
            if (!wasDrag) return false;
            long dt = ev.getEventTime() - st.lastT;
            float vel = dt > 0 ? ((ev.getRawY() - st.lastY) / dt) * 1000f : 0f;
            float trans = sheet.getTranslationY();
            float h = sheetHeight(sheet);
            // Dismiss when dragged past a quarter of the height or flung down fast enough
            if (trans > h * 0.25f || vel > 900f) {
                if (isQueue) queueHiddenByUser = true;
                closeSheetAnimated(sheet, panelFor(isQueue));
            } else {
                sheet.animate().translationY(0).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
            }
            return true;
        }
        return false;
    }

    // Repeat modes: 0 = off, 1 = all, 2 = one
    public void onSerialModeClicked() {
        try {
            if (bound && service != null) {
                if (service.getShuffleMode()) {
                    service.toggleShuffleMode();
                }
                service.setRepeatMode(0);
            }
        } catch (Throwable ignored) {
        }
        refreshModeButtons();
    }

    /**
     * Repeat-one turns shuffle off if it is on, then sets repeat mode 2.
     */
    public void onRepeatOneClicked() {
        try {
            if (bound && service != null) {
                if (service.getShuffleMode()) {
                    service.toggleShuffleMode();
                }
                service.setRepeatMode(2);
            }
        } catch (Throwable ignored) {
        }
        refreshModeButtons();
    }

    /**
     * Shuffle mode turns shuffle on if it is off and sets repeat-all. An open queue is rebuilt so
     * its header reflects the new modes.
     */
    public void onShuffleModeClicked() {
        try {
            if (bound && service != null) {
                if (!service.getShuffleMode()) {
                    service.toggleShuffleMode();
                }
                service.setRepeatMode(1);
                if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) {
                    buildQueuePanel();
                }
            }
        } catch (Throwable ignored) {
        }
        refreshModeButtons();
    }

    /**
     * Lights exactly one of the three buttons, with shuffle taking priority over repeat. For
     * example, shuffle on with repeat 2 lights shuffle, and shuffle off with repeat 1 lights
     * serial, because only repeat 2 selects repeat-one.
     */
    public void refreshModeButtons() {
        try {
            int repeat = 0;
            boolean shuffle = false;
            if (bound && service != null) {
                repeat = service.getRepeatMode();
                shuffle = service.getShuffleMode();
            }
            int active = 0;
            if (shuffle) active = 3;
            else if (repeat == 2) active = 2;
            else active = 0;
            setModeButtonState(modeSerialBtn, active == 0);
            setModeButtonState(modeRepeatOneBtn, active == 2);
            setModeButtonState(modeShuffleBtn, active == 3);
        } catch (Throwable ignored) {
        }
    }

    /**
     * SRC_IN tints the whole icon with the given color, keeping only its shape.
     */
    private void setModeButtonState(ImageView btn, boolean selected) {
        if (btn == null) return;
        btn.setColorFilter(selected ? 0xFF00E5FF : 0xFFDDDDDD, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Opening the queue hides the equalizer sheet instantly first, so both sheets are never shown
     * at once.
     */
    private void toggleQueuePanel() {
        try {
            if (queuePanel.getVisibility() == View.VISIBLE) {
                hideQueuePanelAnimated();
                queueHiddenByUser = true;
            } else {
                hideSheetImmediate(eqSheet, eqPanel);
                showQueuePanelAnimated();
                queueHiddenByUser = false;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the queue contents from the service before sliding the sheet in, so the list is
     * current at open time.
     */
    public void showQueuePanelAnimated() {
        try {
            if (queuePanel == null) return;
            buildQueuePanel();
            openSheet(queueSheet, queueSheetScroll, queuePanel);
        } catch (Throwable ignored) {
        }
    }

    private void hideQueuePanelAnimated() {
        try {
            if (queuePanel == null) return;
            closeSheetAnimated(queueSheet, queuePanel);
        } catch (Throwable ignored) {
        }
    }

    private void hideEqPanelAnimated() {
        try {
            if (eqPanel == null) return;
            closeSheetAnimated(eqSheet, eqPanel);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets the panel's own visibility, translation and alpha. The sheet animations move the
     * enclosing sheet, not this panel.
     */
    void resetQueuePanel() {
        try {
            queuePanel.setVisibility(View.GONE);
            queuePanel.setTranslationY(0f);
            queuePanel.setAlpha(1f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the queue panel from scratch. It clears queueMiniPlayBtn first so the poller never
     * updates a detached view, and it leaves the panel empty when there is no track. The panel
     * holds a header with repeat and shuffle controls, a saved-playlist entry when that list is
     * non-empty, a now-playing card when the index is valid, and one row per title. The titles
     * drive the row count, and the uris list is bounds-checked separately.
     */
    public void buildQueuePanel() {
        queuePanel.removeAllViews();
        queueMiniPlayBtn = null;
        if (!bound || service == null || !service.hasTrack()) return;
        List<String> titles = service.getTitles();
        final List<String> uris = service.getUris();
        final int idx = service.getIndex();
        Set<String> favs = favorites();

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView lbl = new TextView(this);
        lbl.setText(R.string.queue_title);
        lbl.setTextSize(16f);
        lbl.setTextColor(Color.WHITE);
        lbl.setTypeface(null, android.graphics.Typeface.BOLD);
        topRow.addView(lbl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView repeatBtn = new TextView(this);
        repeatBtn.setTextSize(14f);
        repeatBtn.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Each tap advances the repeat mode in the service and paints the label and color from the
        // mode it returns, where 0 is drawn as inactive.
        repeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    int nm = service.cycleRepeatMode();
                    repeatBtn.setText(repeatLabel(nm));
                    repeatBtn.setTextColor(nm == 0 ? 0xFFDDDDDD : 0xFF00E5FF);
                } catch (Throwable ignored) {
                }
                refreshModeButtons();
            }
        });
        try {
            int rm = service.getRepeatMode();
            repeatBtn.setText(repeatLabel(rm));
            repeatBtn.setTextColor(rm == 0 ? 0xFFDDDDDD : 0xFF00E5FF);
        } catch (Throwable ignored) {
        }
        topRow.addView(repeatBtn);
        final TextView shuf = new TextView(this);
        shuf.setText("⤨ " + getString(R.string.shuffle));
        shuf.setTextSize(14f);
        shuf.setPadding(dp(12), dp(8), dp(4), dp(8));
        // toggleShuffleMode returns the new state. The panel is then rebuilt, which replaces this
        // button anyway, and the mode buttons below the art are repainted.
        shuf.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    shuf.setTextColor(service.toggleShuffleMode() ? 0xFF00E5FF : 0xFFDDDDDD);
                } catch (Throwable ignored) {
                }
                buildQueuePanel();
                refreshModeButtons();
            }
        });
        try {
            shuf.setTextColor(service.getShuffleMode() ? 0xFF00E5FF : 0xFFDDDDDD);
        } catch (Throwable ignored) {
        }
        topRow.addView(shuf);
        queuePanel.addView(topRow);

        try {
            // The saved-playlist entry appears only when the service holds saved uris, and shows
            // their count. Tapping it asks the service to play that list and rebuilds the queue.
            List<String> savedUris = service.getSavedPlaylistUris();
            if (!savedUris.isEmpty()) {
                TextView myPl = new TextView(this);
                myPl.setText("♥ " + getString(R.string.my_playlist) + " (" + savedUris.size() + ")");
                myPl.setTextSize(15f);
                myPl.setTextColor(0xFF00E5FF);
                myPl.setPadding(dp(12), dp(20), dp(12), dp(12));
                myPl.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            service.playSavedPlaylist();
                        } catch (Throwable ignored) {
                        }
                        buildQueuePanel();
                    }
                });
                queuePanel.addView(myPl);
            }
        } catch (Throwable ignored) {
        }

        if (idx >= 0 && idx < titles.size()) {
            LinearLayout nowRow = new LinearLayout(this);
            nowRow.setOrientation(LinearLayout.HORIZONTAL);
            nowRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            nowRow.setPadding(dp(12), dp(14), dp(12), dp(14));
            GradientDrawable nrb = new GradientDrawable();
            nrb.setColor(0xFF16233D);
            nrb.setCornerRadius(dp(12));
            nowRow.setBackground(nrb);
            TextView noteGlyph = new TextView(this);
            noteGlyph.setText("♪");
            noteGlyph.setTextSize(22f);
            noteGlyph.setTextColor(0xFF00E5FF);
            noteGlyph.setGravity(android.view.Gravity.CENTER);
            noteGlyph.setPadding(0, 0, dp(12), 0);
            nowRow.addView(noteGlyph);
            LinearLayout nowInfo = new LinearLayout(this);
            nowInfo.setOrientation(LinearLayout.VERTICAL);
            TextView nowTitle = new TextView(this);
            String ttext = titles.get(idx);
            // An empty or null title falls back to a 1-based number, so index 0 shows "Track 1".
            nowTitle.setText(ttext != null && !ttext.isEmpty() ? ttext : ("Track " + (idx + 1)));
            nowTitle.setTextSize(15f);
            nowTitle.setTextColor(Color.WHITE);
            nowTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            nowTitle.setMaxLines(1);
            nowTitle.setEllipsize(TextUtils.TruncateAt.END);
            nowInfo.addView(nowTitle);
            TextView nowSrc = new TextView(this);
            nowSrc.setText(sourceLabel(idx < uris.size() ? uris.get(idx) : null));
            nowSrc.setTextSize(12f);
            nowSrc.setTextColor(0xFFAAAAAA);
            nowInfo.addView(nowSrc);
            nowRow.addView(nowInfo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            queueMiniPlayBtn = new TextView(this);
            queueMiniPlayBtn.setTextSize(22f);
            queueMiniPlayBtn.setTextColor(0xFF00E5FF);
            queueMiniPlayBtn.setGravity(android.view.Gravity.CENTER);
            queueMiniPlayBtn.setPadding(dp(12), 0, 0, 0);
            try {
                queueMiniPlayBtn.setText(service.isPlaying() ? "❚❚" : "▶");
            } catch (Throwable t) {
                queueMiniPlayBtn.setText("▶");
            }
            // Rebuilds the panel after toggling so the glyph updates at once instead of waiting
            // for the next poll.
            queueMiniPlayBtn.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        if (bound && service != null) {
                            service.toggle();
                        }
                    } catch (Throwable ignored) {
                    }
                    buildQueuePanel();
                }
            });
            nowRow.addView(queueMiniPlayBtn);
            queuePanel.addView(nowRow);
        }

        // The current row gets a highlighted background, a "▶ " prefix and the accent color.
        // Favorites get a trailing heart. Each row captures its own index for playIndex, and the
        // poller rebuilds the list once the service reports the new index.
        for (int i = 0; i < titles.size(); i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(14), dp(12), dp(14));
            if (i == idx) row.setBackgroundColor(0xFF16233D);
            TextView tv = new TextView(this);
            String t = titles.get(i);
            if (t == null || t.isEmpty()) t = "Track " + (i + 1);
            boolean isFav = i < uris.size() && favs.contains(uris.get(i));
            tv.setText((i == idx ? "▶ " : "") + t + (isFav ? " ♥" : ""));
            tv.setTextSize(15f);
            tv.setTextColor(i == idx ? 0xFF00E5FF : 0xFFDDDDDD);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(tv);
            TextView sub = new TextView(this);
            sub.setText(sourceLabel(i < uris.size() ? uris.get(i) : null));
            sub.setTextSize(12f);
            sub.setTextColor(0xFFAAAAAA);
            row.addView(sub);
            final int fi = i;
            row.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (bound && service != null) {
                        service.playIndex(fi);
                    }
                }
            });
            queuePanel.addView(row);
        }
    }

    /**
     * Maps repeat mode 1 to "all", 2 to "one", and any other value to "off".
     */
    private String repeatLabel(int mode) {
        if (mode == 1) return "↻ " + getString(R.string.repeat_all);
        if (mode == 2) return "↻ " + getString(R.string.repeat_one);
        return "↻ " + getString(R.string.repeat_off);
    }

    /**
     * The equalizer button closes an open equalizer sheet. Otherwise it slides the queue sheet
     * away and opens the equalizer sheet only if buildEqPanel succeeds.
     */
    private void toggleEqPanel() {
        try {
            if (eqPanel.getVisibility() == View.VISIBLE) {
                hideEqPanelAnimated();
                return;
            }
            if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) {
                hideQueuePanelAnimated();
            }
            if (buildEqPanel()) {
                openSheet(eqSheet, eqSheetScroll, eqPanel);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the equalizer panel and returns whether it could. The lists are cleared first so
     * they match the new views. Without a binding it returns false silently; with no bands or an
     * invalid range it shows a toast and returns false.
     */
    private boolean buildEqPanel() {
        eqPanel.removeAllViews();
        eqSliders.clear();
        eqPresetButtons.clear();
        eqPresetKeys.clear();
        if (!bound || service == null) return false;

        int bands = service.getEqBandCount();
        if (bands <= 0) {
            Toast.makeText(this, R.string.eq_unsupported, Toast.LENGTH_SHORT).show();
            return false;
        }
        short[] range = service.getEqBandRange();
        if (range == null || range.length < 2) {
            Toast.makeText(this, R.string.eq_unsupported, Toast.LENGTH_SHORT).show();
            return false;
        }
        eqSliderMin = range[0];
        eqSliderMax = range[1];
        int[] freqs = service.getEqBandCenterFreqsHz();
        short[] levels = service.getEqBandLevels();

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView lbl = new TextView(this);
        lbl.setText(R.string.eq_title);
        lbl.setTextSize(16f);
        lbl.setTextColor(Color.WHITE);
        lbl.setTypeface(null, android.graphics.Typeface.BOLD);
        topRow.addView(lbl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        eqSwitch = new Switch(this);
        // setChecked runs here before the listener is attached, so it neither calls setEqEnabled
        // nor triggers a rebuild. Later setChecked calls that change the state, such as the one in
        // refreshEqSliders, do both.
        try {
            // EQ mode -1 means the equalizer is off
            eqSwitch.setChecked(service.getEqMode() != -1);
        } catch (Throwable ignored) {
        }
        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    service.setEqEnabled(isChecked);
                } catch (Throwable ignored) {
                }
                // Rebuilding the whole panel lets the sliders and the preset highlight reflect the
                // new enabled state.
                buildEqPanel();
            }
        });
        topRow.addView(eqSwitch);
        eqPanel.addView(topRow);

        HorizontalScrollView hsv = new HorizontalScrollView(this);
        LinearLayout slidersRow = new LinearLayout(this);
        slidersRow.setOrientation(LinearLayout.HORIZONTAL);
        slidersRow.setPadding(0, dp(16), 0, 0);

        // Each band is a 170×48 dp SeekBar rotated 90 degrees inside a 56×170 dp holder, so it
        // stands vertically. Progress runs from 0 to max − min. For example, with a range of
        // −1500..1500, the max is 3000, a level of 300 shows as progress 1800, and a user progress
        // of 600 sends level −900. The max is at least 1, so a zero-width range still gives a
        // usable bar.
        for (int i = 0; i < bands; i++) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            FrameLayout sliderHolder = new FrameLayout(this);
            sliderHolder.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(170)));
            SeekBar slider = new SeekBar(this);
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(dp(170), dp(48));
            slp.gravity = android.view.Gravity.CENTER;
            slider.setLayoutParams(slp);
            slider.setRotation(90f);
            slider.setMax(Math.max(1, eqSliderMax - eqSliderMin));
            short lvl = (levels != null && i < levels.length) ? levels[i] : (short) 0;
            slider.setProgress(lvl - eqSliderMin);
            final int bandIdx = i;
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser) {
                        try {
                            service.setEqBandLevel(bandIdx, (short) (eqSliderMin + progress));
                            updateEqPresetHighlight();
                        } catch (Throwable ignored) {
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });
            sliderHolder.addView(slider);
            col.addView(sliderHolder);
            TextView fl = new TextView(this);
            // The label is blank when the service reports fewer frequencies than bands, because
            // formatFreq returns an empty string for 0.
            fl.setText(formatFreq(i < freqs.length ? freqs[i] : 0));
            fl.setTextSize(11f);
            fl.setTextColor(0xFFDDDDDD);
            fl.setGravity(android.view.Gravity.CENTER);
            col.addView(fl);
            eqSliders.add(slider);
            slidersRow.addView(col);
        }
        hsv.addView(slidersRow);
        eqPanel.addView(hsv);

        // Steps through the presets two at a time, building rows of two equal-width buttons. The
        // inner bound check would leave a single button in the last row if the count were odd.
        for (int i = 0; i < PRESET_LABELS.length; i += 2) {
            LinearLayout preRow = new LinearLayout(this);
            preRow.setOrientation(LinearLayout.HORIZONTAL);
            preRow.setPadding(0, dp(10), 0, 0);
            for (int j = 0; j < 2 && i + j < PRESET_LABELS.length; j++) {
                final String key = PRESET_KEYS[i + j];
                TextView pb = new TextView(this);
                pb.setText(PRESET_LABELS[i + j]);
                pb.setTextSize(14f);
                pb.setGravity(android.view.Gravity.CENTER);
                pb.setPadding(dp(8), dp(14), dp(8), dp(14));
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (j == 0) plp.rightMargin = dp(8);
                else plp.leftMargin = dp(8);
                pb.setLayoutParams(plp);
                pb.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The preset is applied first; the sliders are then re-read from the
                        // service and the highlight recomputed from its resulting mode.
                        applyEqPresetKey(key);
                        refreshEqSliders();
                        updateEqPresetHighlight();
                    }
                });
                eqPresetButtons.add(pb);
                eqPresetKeys.add(key);
                preRow.addView(pb);
            }
            eqPanel.addView(preRow);
        }
        updateEqPresetHighlight();
        return true;
    }

    /**
     * Builds a short frequency label. Zero or negative gives an empty string, 60 gives "60", 1000
     * gives "1K" and 3600 gives "3.6K". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private String formatFreq(int hz) {
        if (hz <= 0) return "";
        if (hz < 1000) return String.valueOf(hz);
        double k = hz / 1000.0;
        if (k == Math.floor(k)) return ((int) k) + "K";
        return String.format("%.1f", k) + "K";
    }

    /**
     * Paints the button whose key equals eqActiveKey as selected and every other button as normal.
     * Because the keys are unique, at most one button is lit, and none is lit when the equalizer
     * is off or the device preset has no matching key.
     */
    public void updateEqPresetHighlight() {
        try {
            String selected = eqActiveKey();
            for (int i = 0; i < eqPresetButtons.size(); i++) {
                TextView pb = eqPresetButtons.get(i);
                boolean active = eqPresetKeys.get(i).equals(selected);
                GradientDrawable pbg = new GradientDrawable();
                pbg.setCornerRadius(dp(12));
                if (active) {
                    pbg.setColor(0xFF00E5FF);
                    pb.setTextColor(0xFF0B1220);
                    pb.setTypeface(null, android.graphics.Typeface.BOLD);
                } else {
                    pbg.setColor(0xFF16233D);
                    pb.setTextColor(Color.WHITE);
                    pb.setTypeface(null, android.graphics.Typeface.NORMAL);
                }
                pb.setBackground(pbg);
            }
        } catch (Throwable ignored) {
        }
    }

    // EQ mode: -1 = off, -2 = custom levels, otherwise a device preset index
    private String eqActiveKey() {
        // With custom levels (mode −2), the service's selected key is used only if it is one of
        // PRESET_KEYS, and "custom" otherwise. So a curve preset such as "rock" stays highlighted
        // after it is applied. A device preset index is mapped through its name, and an
        // out-of-range index yields "".
        try {
            if (!bound || service == null) return "";
            int mode = service.getEqMode();
            if (mode == -1) return "";
            if (mode == -2) {
                String sel = null;
                try {
                    sel = service.getEqSelectedKey();
                } catch (Throwable ignored) {
                }
                if (sel != null) {
                    for (String k : PRESET_KEYS) {
                        if (k.equals(sel)) return sel;
                    }
                }
                return "custom";
            }
            String[] names = service.getEqPresetNames();
            if (mode >= 0 && mode < names.length) return presetKeyForDeviceName(names[mode]);
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Lowercases the name and strips spaces, underscores, hyphens and ampersands, then maps a few
     * spellings onto the keys. For example, "Heavy Metal" becomes "heavymetal", "R&B" becomes "rb"
     * and then "randb", and "Classical" becomes "classic".
     */
    private String normalizePresetName(String s) {
        if (s == null) return "";
        String n = s.toLowerCase().replace(" ", "").replace("_", "").replace("-", "").replace("&", "");
        if (n.equals("rb") || n.equals("rnb")) n = "randb";
        else if (n.equals("classical")) n = "classic";
        else if (n.equals("bassboost")) n = "bassbooster";
        else if (n.equals("vocalboost")) n = "vocalbooster";
        else if (n.equals("trebleboost")) n = "treblebooster";
        return n;
    }

    /**
     * Returns the matching key, or "" when the normalized name is not one of PRESET_KEYS.
     */
    private String presetKeyForDeviceName(String s) {
        String n = normalizePresetName(s);
        for (String k : PRESET_KEYS) {
            if (k.equals(n)) return k;
        }
        return "";
    }

    /**
     * A key is applied in one of three ways. "custom" freezes the current band levels as custom
     * levels. A key that matches a device preset name selects that preset. Any other key builds
     * levels from its curve. The selected key is stored only when the custom-level call reports
     * success, but always after a device preset is chosen.
     */
    private void applyEqPresetKey(String key) {
        try {
            if (!bound || service == null) return;

            if (key.equals("custom")) {
                if (service.setEqCustomLevels(service.getEqBandLevels())) {
                    service.setEqSelectedKey("custom");
                }
                return;
            }

            String[] names = service.getEqPresetNames();
            for (int i = 0; i < names.length; i++) {
                if (key.equals(presetKeyForDeviceName(names[i]))) {
                    service.setEqPreset(i);
                    service.setEqSelectedKey(key);
                    return;
                }
            }

            // No matching device preset: build levels from the curve
            int bands = service.getEqBandCount();
            short[] range = service.getEqBandRange();
            if (bands <= 0 || range == null || range.length < 2) return;
            double[][] anchors = curveAnchors(key);
            short[] levels = new short[bands];
            for (int i = 0; i < bands; i++) {
                // Bands are spread evenly across x from 0 to 1, and a single band sits at 0.5.
                // Positive curve values scale by the range maximum and negative ones by its
                // magnitude, so asymmetric ranges still reach both ends. For example, with 5
                // bands, a range of −1500..1500 and "bassbooster", band 0 gets 0.8 × 1500 = 1200
                // and band 4 gets −0.2 × 1500 = −300. The clamp keeps every level inside the
                // range.
                double x = (bands == 1) ? 0.5 : (double) i / (bands - 1);
                double y = curveAt(anchors, x);
                int lvl = (int) (y >= 0 ? Math.round(y * range[1]) : Math.round(y * (-range[0])));
                if (lvl < range[0]) lvl = range[0];
                if (lvl > range[1]) lvl = range[1];
                levels[i] = (short) lvl;
            }
            if (service.setEqCustomLevels(levels)) {
                service.setEqSelectedKey(key);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each curve is a list of (x, y) anchors with x rising from 0 to 1 and y a fraction of the
     * band range. Any unrecognized key, including "normal", gives a flat zero curve.
     */
    private double[][] curveAnchors(String key) {
        switch (key) {
            case "bassbooster":
                return new double[][]{{0.0, 0.8}, {0.4, 0.2}, {1.0, -0.2}};
            case "vocalbooster":
                return new double[][]{{0.0, -0.2}, {0.5, 0.7}, {1.0, -0.2}};
            case "treblebooster":
                return new double[][]{{0.0, -0.2}, {0.6, 0.2}, {1.0, 0.8}};
            case "pop":
                return new double[][]{{0.0, 0.4}, {0.5, -0.2}, {1.0, 0.4}};
            case "hiphop":
                return new double[][]{{0.0, 0.7}, {0.5, 0.0}, {1.0, 0.3}};
            case "rock":
                return new double[][]{{0.0, 0.6}, {0.5, -0.1}, {1.0, 0.5}};
            case "electronic":
                return new double[][]{{0.0, 0.6}, {0.5, 0.1}, {1.0, 0.6}};
            case "heavymetal":
                return new double[][]{{0.0, 0.7}, {0.5, -0.2}, {1.0, 0.7}};
            case "randb":
                return new double[][]{{0.0, 0.5}, {0.5, 0.1}, {1.0, 0.3}};
            case "folk":
                return new double[][]{{0.0, 0.1}, {0.5, 0.3}, {1.0, 0.1}};
            case "dance":
                return new double[][]{{0.0, 0.5}, {0.5, 0.2}, {1.0, 0.5}};
            case "jazz":
                return new double[][]{{0.0, 0.3}, {0.5, 0.2}, {1.0, 0.3}};
            case "classic":
                return new double[][]{{0.0, 0.2}, {0.5, 0.0}, {1.0, 0.2}};
            case "latin":
                return new double[][]{{0.0, 0.4}, {0.5, 0.3}, {1.0, 0.4}};
            case "normal":
            default:
                return new double[][]{{0.0, 0.0}, {1.0, 0.0}};
        }
    }

    // Linear interpolation between anchor points
    private double curveAt(double[][] pts, double x) {
        // Values of x before the first anchor or after the last take that anchor's y. An anchor
        // whose x does not exceed the previous one returns its own y, which avoids dividing by
        // zero. For example, with the vocal curve, x = 0.25 lies between (0, −0.2) and (0.5, 0.7),
        // giving −0.2 + 0.9 × 0.5 = 0.25.
        if (pts == null || pts.length == 0) return 0;
        if (x <= pts[0][0]) return pts[0][1];
        for (int i = 1; i < pts.length; i++) {
            if (x <= pts[i][0]) {
                double x0 = pts[i - 1][0], y0 = pts[i - 1][1];
                double x1 = pts[i][0], y1 = pts[i][1];
                if (x1 <= x0) return y1;
                return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
            }
        }
        return pts[pts.length - 1][1];
    }

    /**
     * Moves each slider to the service's current level. Programmatic setProgress reports fromUser
     * as false, so the listeners do not write the levels back.
     */
    private void refreshEqSliders() {
        try {
            if (!bound || service == null) return;
            short[] levels = service.getEqBandLevels();
            for (int i = 0; i < eqSliders.size(); i++) {
                short l = (levels != null && i < levels.length) ? levels[i] : (short) 0;
                eqSliders.get(i).setProgress(l - eqSliderMin);
            }
            if (eqSwitch != null) eqSwitch.setChecked(service.getEqMode() != -1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires a track. The position of each entry in items must match its case in the switch
     * below, so adding or reordering entries means updating both. The power-saving entry shows its
     * current state.
     */
    private void showOverflowMenu() {
        try {
            if (!bound || service == null || !service.hasTrack()) return;
            boolean ps = powerSaving();
            String[] items = {
                getString(R.string.add_to_playlist),
                getString(R.string.share),
                getString(R.string.speed),
                getString(R.string.make_ringtone),
                getString(R.string.sleep_timer),
                getString(R.string.power_saving) + (ps ? " (" + getString(R.string.on) + ")" : " (" + getString(R.string.off) + ")"),
                getString(R.string.hide),
                getString(R.string.delete)
            };
            new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            doAddToPlaylist();
                            break;
                        case 1:
                            doShareTrack();
                            break;
                        case 2:
                            showSpeedDialog();
                            break;
                        case 3:
                            doMakeRingtone();
                            break;
                        case 4:
                            showSleepDialog();
                            break;
                        case 5:
                            togglePowerSaving();
                            break;
                        case 6:
                            doHideTrack();
                            break;
                        case 7:
                            doDeleteTrack();
                            break;
                    }
                }
            }).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the uri at the service's current index, or null when unbound, out of range or on any
     * error.
     */
    private String currentTrackUri() {
        try {
            if (!bound || service == null) return null;
            List<String> uris = service.getUris();
            int i = service.getIndex();
            if (i < 0 || i >= uris.size()) return null;
            return uris.get(i);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reports whether the track was newly added or already present, and rebuilds an open queue so
     * the saved-playlist count updates.
     */
    private void doAddToPlaylist() {
        try {
            String uri = currentTrackUri();
            if (uri == null) return;
            boolean added = service.addToSavedPlaylist(uri, service.getTitle());
            Toast.makeText(this, added ? R.string.added_to_playlist : R.string.already_in_playlist, Toast.LENGTH_SHORT).show();
            if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) buildQueuePanel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Receives the resolved content uri, or null when resolution failed.
     */
    interface UriCallback {

        void onUri(Uri u);
    }

    private void resolveContentUri(String uriStr, final UriCallback cb) {
        try {
            if (uriStr == null) {
                cb.onUri(null);
                return;
            }
            if (uriStr.startsWith("content://")) {
                cb.onUri(Uri.parse(uriStr));
                return;
            }
            String path = uriStr.startsWith("file://") ? Uri.parse(uriStr).getPath() : uriStr;
            if (path == null) {
                cb.onUri(null);
                return;
            }
            // Scanning the file yields a content:// uri for it
            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public final void onScanCompleted(String p, final Uri u) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            cb.onUri(u);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            try {
                cb.onUri(null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The chooser gets the resolved uri with a read grant, so the receiving app can open the
     * stream. A null uri or a failure shows a retry toast.
     */
    private void doShareTrack() {
        try {
            final String uri = currentTrackUri();
            if (uri == null) return;
            resolveContentUri(uri, new UriCallback() {
                @Override
                public final void onUri(Uri u) {
                    try {
                        if (u == null) {
                            Toast.makeText(MusicPlayerActivity.this, R.string.failed_try_again, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent si = new Intent(Intent.ACTION_SEND);
                        si.setType("audio/*");
                        si.putExtra(Intent.EXTRA_STREAM, u);
                        si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(si, getString(R.string.share)));
                    } catch (Throwable t) {
                        try {
                            Toast.makeText(MusicPlayerActivity.this, R.string.failed_try_again, Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Preselects the entry within 0.01 of the current speed, and "1x" when none matches. Choosing
     * an entry applies it and closes the dialog.
     */
    private void showSpeedDialog() {
        try {
            final String[] labels = {"0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"};
            final float[] vals = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
            float cur = service.getSpeed();
            int sel = 2;
            for (int i = 0; i < vals.length; i++) {
                if (Math.abs(vals[i] - cur) < 0.01f) sel = i;
            }
            new AlertDialog.Builder(this).setTitle(R.string.speed).setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    try {
                        service.setSpeed(vals[which]);
                    } catch (Throwable ignored) {
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Preselects the entry that equals the remaining minutes exactly; otherwise "Off" stays
     * selected. For example, 12 minutes remaining highlights Off. Choosing 0 turns the timer off.
     */
    private void showSleepDialog() {
        try {
            String[] labels = {getString(R.string.off), "5 " + getString(R.string.minutes), "10 " + getString(R.string.minutes), "15 " + getString(R.string.minutes), "30 " + getString(R.string.minutes), "60 " + getString(R.string.minutes)};
            final int[] mins = {0, 5, 10, 15, 30, 60};
            int cur = service.getSleepMinutesRemaining();
            int sel = 0;
            for (int i = 0; i < mins.length; i++) {
                if (mins[i] == cur) sel = i;
            }
            new AlertDialog.Builder(this).setTitle(R.string.sleep_timer).setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    try {
                        service.setSleepTimerMinutes(mins[which]);
                        int m = mins[which];
                        Toast.makeText(MusicPlayerActivity.this, m == 0 ? getString(R.string.sleep_timer_off) : getString(R.string.sleep_timer_set, m), Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flips and saves the flag. Clearing probedUri forces a fresh probe, so cover art is loaded or
     * skipped under the new setting. The poller picks up the new delay on its next tick.
     */
    private void togglePowerSaving() {
        try {
            boolean next = !powerSaving();
            prefs("vd_player").edit().putBoolean("powerSave", next).apply();
            Toast.makeText(this, next ? R.string.power_saving_on : R.string.power_saving_off, Toast.LENGTH_SHORT).show();
            String uri = currentTrackUri();
            if (uri != null) {
                probedUri = null;
                probeTrackMeta(uri);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the current index from the service queue without touching the file.
     */
    private void doHideTrack() {
        try {
            if (!bound || service == null) return;
            int idx = service.getIndex();
            service.removeFromQueue(idx);
            Toast.makeText(this, R.string.removed_from_queue, Toast.LENGTH_SHORT).show();
            if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) buildQueuePanel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The uri, index and title are captured before the dialog opens, so confirming acts on the
     * track that was current at that moment even if playback has since moved on. Content uris are
     * deleted through the resolver; other uris are deleted as files by path.
     */
    private void doDeleteTrack() {
        try {
            if (!bound || service == null) return;
            final String uri = currentTrackUri();
            final int idx = service.getIndex();
            final String title = service.getTitle();
            if (uri == null) return;
            new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(getString(R.string.delete_track_confirm, title)).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    try {
                        boolean deleted = false;
                        if (uri.startsWith("content://")) {
                            deleted = getContentResolver().delete(Uri.parse(uri), null, null) > 0;
                        } else {
                            String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
                            if (path != null) {
                                deleted = new File(path).delete();
                            }
                        }
                        // A delete that removed nothing keeps the track and says so.
                        if (!deleted) {
                            Toast.makeText(MusicPlayerActivity.this, R.string.failed_try_again, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(MusicPlayerActivity.this, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                        // The captured index is removed from the queue only after the file was
                        // actually deleted.
                        service.removeFromQueue(idx);
                        if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) buildQueuePanel();
                    } catch (Throwable ignored) {
                    }
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves the current track to a content uri and sets it as the default ringtone. A
     * SecurityException leads to the system screen for granting this app permission to write
     * settings.
     */
    private void doMakeRingtone() {
        try {
            final String uri = currentTrackUri();
            if (uri == null) return;
            resolveContentUri(uri, new UriCallback() {
                @Override
                public final void onUri(Uri u) {
                    try {
                        if (u == null) {
                            Toast.makeText(MusicPlayerActivity.this, R.string.failed_try_again, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPlayerActivity.this, RingtoneManager.TYPE_RINGTONE, u);
                            Toast.makeText(MusicPlayerActivity.this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                        } catch (SecurityException se) {
                            // Writing system settings needs the user's permission
                            Toast.makeText(MusicPlayerActivity.this, R.string.ringtone_need_permission, Toast.LENGTH_LONG).show();
                            Intent ws = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            ws.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(ws);
                        }
                    } catch (Throwable t) {
                        try {
                            Toast.makeText(MusicPlayerActivity.this, R.string.failed_try_again, Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * When the uri differs from the last probed one, it first clears the video flag. It then marks
     * the uri as probed and resets the art and artist views on the UI thread. A background thread
     * reads the artist (falling back to the album artist), the video flag and, unless power saving
     * is on, the embedded picture. The results are applied only if probedUri still equals this
     * uri.
     */
    public void probeTrackMeta(final String uri) {
        if (uri == null || !uri.equals(probedUri)) {
            currentIsVideo = false;
            refreshVideoBtn();
        }
        probedUri = uri;
        final boolean ps = powerSaving();
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    artImage.setImageBitmap(null);
                    artFallback.setVisibility(View.VISIBLE);
                    artistView.setVisibility(View.GONE);
                } catch (Throwable ignored) {
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String artist = null;
                Bitmap bmp = null;
                boolean isVideo = false;
                MediaMetadataRetriever r = null;
                try {
                    r = new MediaMetadataRetriever();
                    r.setDataSource(MusicPlayerActivity.this, Uri.parse(uri));
                    try {
                        artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    } catch (Throwable ignored) {
                    }
                    if (artist == null || artist.isEmpty()) {
                        try {
                            artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        String hv = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                        isVideo = hv != null && hv.equalsIgnoreCase("yes");
                    } catch (Throwable ignored) {
                    }
                    // Cover art is skipped in power saving mode
                    if (!ps) {
                        byte[] art = null;
                        try {
                            art = r.getEmbeddedPicture();
                        } catch (Throwable ignored) {
                        }
                        if (art != null && art.length > 0) {
                            try {
                                BitmapFactory.Options bo = new BitmapFactory.Options();
                                bo.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(art, 0, art.length, bo);
                                // Doubles the sample size until both sides fit within 600 px. For
                                // example, 2400×1800 gives a sample of 4 and decodes to 600×450.
                                // The first decode reads only the bounds.
                                int sample = 1;
                                int maxSide = 600;
                                while (bo.outWidth / sample > maxSide || bo.outHeight / sample > maxSide) sample *= 2;
                                BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                                decodeOpts.inSampleSize = sample;
                                bmp = BitmapFactory.decodeByteArray(art, 0, art.length, decodeOpts);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                // The retriever is released whether or not reading succeeded.
                try {
                    if (r != null) r.release();
                } catch (Throwable ignored) {
                }
                final String artistFinal = artist;
                final Bitmap bmpFinal = bmp;
                final boolean isVideoFinal = isVideo;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stale results are dropped. If another track was probed in the meantime,
                        // neither the video flag nor the art is changed. Art is only ever set
                        // here, never cleared, because clearing already happened before the thread
                        // started.
                        if (uri != null && uri.equals(probedUri)) {
                            currentIsVideo = isVideoFinal;
                            refreshVideoBtn();
                        }
                        try {
                            if (!uri.equals(probedUri)) return;
                            if (artistFinal != null && !artistFinal.isEmpty()) {
                                artistView.setText(artistFinal);
                                artistView.setVisibility(View.VISIBLE);
                            } else {
                                artistView.setVisibility(View.GONE);
                            }
                            if (bmpFinal != null) {
                                artImage.setImageBitmap(bmpFinal);
                                artFallback.setVisibility(View.GONE);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread. Each tick repaints the mode buttons, the title, the play glyphs
     * and, when the duration is positive, the seek bar and time labels, leaving progress alone
     * while userSeeking is true. When the index changes, it updates the heart, rebuilds an open
     * queue and probes the new uri. It reschedules itself outside the try, so an error in one tick
     * does not stop polling.
     */
    private void startPoller() {
        poller = new Runnable() {
            @Override
            public void run() {
                try {
                    if (bound && service != null) {
                        refreshModeButtons();
                        if (!service.hasTrack()) {
                            titleView.setText(getString(R.string.player_no_track));
                            playBtn.setImageResource(R.drawable.ic_player_play);
                        } else {
                            titleView.setText(service.getTitle());
                            int duration = service.getDuration();
                            int pos = service.getPosition();
                            if (duration > 0) {
                                if (seekBar.getMax() != duration) {
                                    seekBar.setMax(duration);
                                }
                                totTimeView.setText(LibraryHelper.fmtDuration(duration));
                                if (!userSeeking) {
                                    seekBar.setProgress(pos);
                                    curTimeView.setText(LibraryHelper.fmtDuration(pos));
                                }
                            }
                            playBtn.setImageResource(service.isPlaying() ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
                            try {
                                if (queueMiniPlayBtn != null) {
                                    queueMiniPlayBtn.setText(service.isPlaying() ? "❚❚" : "▶");
                                }
                            } catch (Throwable ignored) {
                            }
                            int idx = service.getIndex();
                            if (idx != lastIndex) {
                                lastIndex = idx;
                                updateHeart();
                                if (queuePanel != null && queuePanel.getVisibility() == View.VISIBLE) {
                                    buildQueuePanel();
                                }
                                List<String> uris = service.getUris();
                                if (idx >= 0 && idx < uris.size() && uris.get(idx) != null && !uris.get(idx).equals(probedUri)) {
                                    probeTrackMeta(uris.get(idx));
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                handler.postDelayed(this, powerSaving() ? 1000 : 500);
            }
        };
        handler.post(poller);
    }

    /**
     * Stores the local service on connect and clears it on disconnect. All callers check both
     * fields, so after a disconnect they skip their service calls until the service is bound
     * again.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MusicPlaybackService.LocalBinder) binder).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }
    };

}
