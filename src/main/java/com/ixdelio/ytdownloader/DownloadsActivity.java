/*
 * Shows the downloads screen, built entirely in code: a live section for the current download, a
 * list of queued jobs with resume and cancel buttons, and a completed-downloads list with
 * thumbnails. A poller on the main handler re-reads shared preferences and the download queue
 * snapshot every second. The download services are reached only through startService intents that
 * carry a "control" or "pump" extra. Thumbnails and the completed-track load run on a shared
 * four-thread pool and post their results back through the same handler. Deleting a completed item
 * either asks MediaStore to move it to trash, with the answer arriving under REQ_TRASH, or deletes
 * it at once; both paths then force a reload of the completed list.
 */
package com.ixdelio.ytdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadsActivity extends Activity {

    // Live download section
    private ScrollView dlScroll;
    private TextView liveTitle, liveStatus, queueHead;
    private ProgressBar liveProgress;
    private Button liveToggleBtn, liveCancelBtn;
    private LinearLayout queueBox;
    private LinearLayout trashBanner;
    private TextView trashBannerTv;
    /**
     * Hides the trash banner. It is posted with a 5000 ms delay by finishDeleteSuccess, which
     * removes any earlier copy first, so at most one hide is pending. The view-link tap also
     * removes it before hiding the banner itself.
     */
    private final Runnable hideTrashBanner = new Runnable() { @Override public void run() {
        try { if (trashBanner != null) trashBanner.setVisibility(android.view.View.GONE); } catch (Throwable t) { }
    } };
    /**
     * Request code that onActivityResult matches to recognise the answer from the system
     * trash-confirmation dialog.
     */
    private static final int REQ_TRASH = 9049;
    /**
     * Tracks handed to the current trash request, kept until its result arrives. Null means no
     * request is outstanding; onActivityResult copies and clears it so one result is counted only
     * once.
     */
    private List<LibraryHelper.Track> pendingTrashTracks;

    // Shared completed list
    private LinearLayout completedBox;

    /**
     * Created on the thread that runs onCreate, which is the UI thread, so every runnable posted
     * here may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Wall-clock time when the finished state was first shown, or 0 while it is not showing;
     * refreshLive keeps that view for 5000 ms from this moment.
     */
    private long doneShownAt = 0;
    private Runnable poller;
    /**
     * Static, so all instances of the activity share these four worker threads. Both thumbnail
     * decoding and the completed-track load run on them, and the pool outlives any single
     * activity.
     */
    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(4);
    // Thumbnail cache shared with the completed list builder
    private final java.util.Map<String, Bitmap> thumbCache = new java.util.LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) { return size() > 60; }
    };
    /**
     * These flags are set in lifecycle callbacks and read in runnables posted from worker threads;
     * volatile makes each write visible to those threads.
     */
    private volatile boolean destroyed = false;
    private volatile boolean completedLoaded = false;
    private volatile boolean completedLoading = false;
    /**
     * Signature of the last queue snapshot that was rendered; refreshQueue skips the rebuild while
     * the signature is unchanged.
     */
    private String lastQueueSig = null;
    private boolean queueBuilt = false;
    /**
     * Holds "count:newest dateMs" for the tracks the completed list shows; checkCompletedChanged
     * compares the library's signature against it.
     */
    private String lastCompletedSig = null;
    private int pollerTicks = 0;
    /**
     * True between onResume and onPause. A pending scroll restore waits until this is true.
     */
    private boolean resumed = false;
    /**
     * True while batched appends of completed rows are still queued, so the scroll restore does
     * not run against a partial list.
     */
    private boolean completedBuildPending = false;
    /**
     * Incremented on every non-empty rebuild. A batch runnable whose captured value no longer
     * matches stops appending.
     */
    private int completedGen = 0;
    /**
     * Stall watchdog state: the last downloaded byte count seen, when that count was first seen,
     * and when the services were last re-kicked. The -1 means no count has been seen yet.
     */
    private long dlWatchdogLastSeen = -1;
    private long dlWatchdogLastSeenAt = 0;
    private long dlWatchdogLastFire = 0;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(12) = (int)(33 +
     * 0.5) = 33.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns a new rounded card drawable on each call, so no two views share one drawable
     * instance.
     */
    private GradientDrawable cardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF16233D);
        bg.setCornerRadius(dp(12));
        return bg;
    }

    /** Also used by LibraryActivity for its scroll view. */
    static void keepClearOfStatusBar(View scroll) {
        try {
            // Each time insets are dispatched, the scroll view's top padding is replaced by the
            // system-bar top inset while left, right and bottom padding are kept. API 30 and up
            // read getInsets(systemBars()), older versions read getSystemWindowInsetTop. If both
            // throw, top stays 0 and the padding is reset to 0.
            scroll.setOnApplyWindowInsetsListener((v, insets) -> {
                int top = 0;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) top = insets.getInsets(WindowInsets.Type.systemBars()).top;
                    else top = insets.getSystemWindowInsetTop();
                } catch (Throwable t) { }
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
                // Returns the insets unchanged, so they are still dispatched to the children.
                return insets;
            });
        } catch (Throwable ignored) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view or string below is created.
        LocaleHelper.apply(this);
        
        dlScroll = new ScrollView(this);
        dlScroll.setBackgroundColor(0xFF0B1220);
        dlScroll.setFillViewport(true);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFF0B1220);
        content.setPadding(32, 24, 32, 32);
        dlScroll.addView(content);

        // Back + title
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView backBtn = new ImageView(this);
        backBtn.setImageResource(R.drawable.ic_video_back);
        backBtn.setBackground(cardBackground());
        backBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        backBtn.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(48), dp(48));
        blp.rightMargin = dp(12);
        headerRow.addView(backBtn, blp);
        TextView header = new TextView(this);
        header.setText(R.string.downloads_title);
        header.setTextSize(18);
        header.setTextColor(0xFFFFFFFF);
        header.setTypeface(null, Typeface.BOLD);
        headerRow.addView(header);
        content.addView(headerRow);

        // Live download section
        TextView liveHead = new TextView(this);
        liveHead.setText(R.string.downloads_running);
        liveHead.setTextSize(16);
        liveHead.setTextColor(0xFF00E5FF);
        liveHead.setTypeface(null, Typeface.BOLD);
        liveHead.setPadding(0, 32, 0, 8);
        content.addView(liveHead);

        liveTitle = new TextView(this); liveTitle.setTextSize(15); liveTitle.setTextColor(0xFFFFFFFF); content.addView(liveTitle);
        liveStatus = new TextView(this); liveStatus.setTextSize(14); liveStatus.setTextColor(0xFFDDDDDD); liveStatus.setPadding(0, 8, 0, 0); content.addView(liveStatus);
        // Horizontal determinate bar with a max of 100, so a whole percent can be passed straight
        // to setProgress.
        liveProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        liveProgress.setMax(100); liveProgress.setProgress(0);
        // setProgressTintList exists only from API 21 on, so the call is wrapped and the default
        // tint is kept if it fails.
        try { liveProgress.setProgressTintList(ColorStateList.valueOf(0xFF00C6FF)); } catch (Throwable t) { }
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 12);
        plp.topMargin = 16; plp.bottomMargin = 8; liveProgress.setLayoutParams(plp);
        // Stays hidden until refreshLive has a download or a finished state to show.
        liveProgress.setVisibility(View.GONE);
        content.addView(liveProgress);
        LinearLayout ctrl = new LinearLayout(this); ctrl.setOrientation(LinearLayout.HORIZONTAL);
        liveToggleBtn = new Button(this);
        // Initial label only; refreshLive sets the label on every tick to match the current state.
        liveToggleBtn.setText("ডাউনলোড বন্ধ করুন");
        // onDownloadToggle decides between pause and resume from preferences at click time, not
        // from this label.
        liveToggleBtn.setOnClickListener(v -> onDownloadToggle());
        styleSmall(liveToggleBtn); ctrl.addView(liveToggleBtn);
        liveCancelBtn = new Button(this);
        liveCancelBtn.setText("ডাউনলোড বাতিল করুন");
        liveCancelBtn.setOnClickListener(v -> onDownloadCancel());
        styleSmall(liveCancelBtn); ctrl.addView(liveCancelBtn);
        content.addView(ctrl);
        // Open library shortcut
        LinearLayout libBtnRow = new LinearLayout(this); libBtnRow.setOrientation(LinearLayout.HORIZONTAL);
        Button openLib = new Button(this); openLib.setText(getString(R.string.open_library));
        openLib.setOnClickListener(v -> startActivity(new Intent(this, LibraryActivity.class)));
        styleSmall(openLib); libBtnRow.addView(openLib);
        content.addView(libBtnRow);

        // Queue
        queueHead = new TextView(this);
        queueHead.setText(R.string.queue_title);
        queueHead.setTextSize(16);
        queueHead.setTextColor(0xFF00E5FF);
        queueHead.setTypeface(null, Typeface.BOLD);
        queueHead.setPadding(0, 40, 0, 8);
        content.addView(queueHead);
        // Cleared and refilled as a whole by refreshQueue whenever the queue signature changes.
        queueBox = new LinearLayout(this); queueBox.setOrientation(LinearLayout.VERTICAL); content.addView(queueBox);

        // Trash result banner (shown after moving items to Recently deleted)
        trashBanner = new LinearLayout(this); trashBanner.setOrientation(LinearLayout.HORIZONTAL);
        trashBanner.setGravity(Gravity.CENTER_VERTICAL);
        trashBanner.setBackgroundColor(0xFF16233D);
        trashBanner.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Starts hidden; only finishDeleteSuccess, when called with movedToTrash set, makes it
        // visible.
        trashBanner.setVisibility(View.GONE);
        trashBannerTv = new TextView(this);
        trashBannerTv.setTextSize(14); trashBannerTv.setTextColor(0xFFFFFFFF);
        // Width 0 with weight 1 lets the message take all the space left of the view link.
        trashBanner.addView(trashBannerTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView viewDel = new TextView(this);
        viewDel.setText(R.string.del_view); viewDel.setTextSize(14); viewDel.setTextColor(0xFF00E5FF);
        viewDel.setTypeface(null, Typeface.BOLD); viewDel.setPadding(dp(12), dp(4), dp(4), dp(4));
        viewDel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Cancels the pending auto-hide and hides the banner now, then opens the
            // recently-deleted screen.
            try { handler.removeCallbacks(hideTrashBanner); trashBanner.setVisibility(View.GONE); startActivity(new Intent(DownloadsActivity.this, RecentlyDeletedActivity.class)); } catch (Throwable t) { }
        } });
        trashBanner.addView(viewDel);
        content.addView(trashBanner);

        // Completed list
        completedBox = new LinearLayout(this); completedBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(completedBox);
        TextView tempNote = new TextView(this);
        tempNote.setText(R.string.lib_finished_note);
        tempNote.setTextSize(13); tempNote.setTextColor(0xFFAAAAAA);
        tempNote.setPadding(0, 24, 0, 0);
        content.addView(tempNote);
        setContentView(dlScroll);

        // Edge-to-edge safe area: keep content clear of status bar
        keepClearOfStatusBar(dlScroll);
        try { getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF0B1220)); } catch (Throwable ignored) { }

        // Fills the live section once right away, so the screen never shows empty labels before
        // the poller's first run.
        refreshLive();
        startPoller();
        loadCompletedAsync();
    }

    /**
     * Marks the screen resumed, which a pending scroll restore needs, calls
     * LocaleHelper.pumpDownloads, and then refreshes the live and queue sections without waiting
     * for the next tick.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; LocaleHelper.pumpDownloads(this); refreshLive(); refreshQueue(); }
    /**
     * resumed is cleared before super.onPause, so no restore starts while the screen is leaving.
     */
    @Override protected void onPause() { resumed = false; super.onPause(); }
    /**
     * destroyed is set first, so results that worker threads post later are dropped.
     * removeCallbacksAndMessages(null) removes everything posted on this handler: the poller,
     * pending row batches, queued thumbnail results and the banner hide.
     */
    @Override protected void onDestroy() { destroyed = true; try { handler.removeCallbacksAndMessages(null); } catch (Throwable t) { } super.onDestroy(); }

    // True when a bitmap is (almost) entirely black.
    private static boolean isAllBlack(Bitmap bmp) {
        try {
            if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) return true;
            int w = bmp.getWidth(), h = bmp.getHeight();
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 5; c++) {
                    // Math.min keeps the coordinate inside the bitmap for tiny sizes: with w = 1
                    // every column term is 0, so x = 0.
                    int x = Math.min(w - 1, (c * w / 5) + (w / 10));
                    int y = Math.min(h - 1, (r * h / 5) + (h / 10));
                    int p = bmp.getPixel(x, y);
                    int rgb = Math.max((p >> 16) & 0xFF, Math.max((p >> 8) & 0xFF, p & 0xFF));
                    if (rgb >= 10) return false;
                }
            }
            return true;
        } catch (Throwable e) { return false; }
    }

    // Load (and cache) a track thumbnail bitmap off the UI thread, falling back
    // to the kind icon placeholder when no real frame/art could be decoded.
    private void loadThumbAsync(final String uri, final boolean isVideo, final ImageView thumb, final View placeholder) {
        // With no uri, nothing is loaded and the kind icon stays visible.
        if (uri == null || uri.isEmpty()) return;
        // A cache hit is shown synchronously and sets no tag, since no async result will follow.
        Bitmap cached; synchronized (thumbCache) { cached = thumbCache.get(uri); }
        if (cached != null) { thumb.setImageBitmap(cached); thumb.setVisibility(View.VISIBLE); placeholder.setVisibility(View.GONE); return; }
        // The tag records which uri this ImageView is waiting for; the posted result is applied
        // only if the tag still matches.
        thumb.setTag(uri);
        thumbExecutor.execute(new Runnable() {
            @Override public void run() {
                Bitmap out = null;
                android.media.MediaMetadataRetriever mmr = null;
                Bitmap raw = null;
                try {
                    mmr = new android.media.MediaMetadataRetriever();
                    mmr.setDataSource(DownloadsActivity.this, Uri.parse(uri));
                    // For video, the sync frame nearest 1 s is tried first, then the frame at 0.
                    // For audio, the embedded picture bytes are decoded instead.
                    if (isVideo) raw = mmr.getFrameAtTime(1_000_000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (isVideo && raw == null) raw = mmr.getFrameAtTime(0L);
                    if (!isVideo) {
                        byte[] art = mmr.getEmbeddedPicture();
                        if (art != null && art.length > 0) raw = android.graphics.BitmapFactory.decodeByteArray(art, 0, art.length);
                    }
                } catch (Throwable e) {
                    raw = null;
                } finally {
                    // The retriever is released on both the success and the failure path.
                    if (mmr != null) try { mmr.release(); } catch (Throwable ignored) { }
                }
                // Missing or all-black video frame: try the software decoder at 1s instead.
                if (isVideo && (raw == null || isAllBlack(raw))) {
                    try {
                        Bitmap alt = SoftwareVideoPlayer.grabFrame(DownloadsActivity.this, Uri.parse(uri), 1_000_000L);
                        // When the fallback frame is accepted, the old raw bitmap is recycled; a
                        // rejected fallback frame is recycled instead, so only one full-size
                        // bitmap is kept.
                        if (alt != null && !isAllBlack(alt)) { if (raw != null) try { raw.recycle(); } catch (Throwable ig) { } raw = alt; }
                        else if (alt != null) { alt.recycle(); }
                    } catch (Throwable ignored) { }
                }
                if (raw != null) {
                    try {
                        // Scales so that the shorter side reaches 216 and then crops the centre
                        // square. For example, 1920x1080 gives s = max(0.1125, 0.2) = 0.2, so the
                        // bitmap becomes 384x216, and the crop starts at x = (384 - 216) / 2 = 84,
                        // y = 0, giving 216x216.
                        int side = 216;
                        float s = Math.max(side / (float) raw.getWidth(), side / (float) raw.getHeight());
                        Bitmap scaled = Bitmap.createScaledBitmap(raw,
                                Math.max(1, Math.round(raw.getWidth() * s)),
                                Math.max(1, Math.round(raw.getHeight() * s)), true);
                        Bitmap cropped = Bitmap.createBitmap(scaled,
                                Math.max(0, (scaled.getWidth() - side) / 2),
                                Math.max(0, (scaled.getHeight() - side) / 2),
                                Math.min(side, scaled.getWidth()), Math.min(side, scaled.getHeight()));
                        // createScaledBitmap and createBitmap can return their input object, so a
                        // bitmap is recycled only when it is distinct from the one being kept.
                        if (scaled != raw && scaled != cropped) { try { scaled.recycle(); } catch (Throwable ig) { } }
                        if (raw != cropped) { try { raw.recycle(); } catch (Throwable ig) { } }
                        // out is set only once the crop is cached, so if any step fails the
                        // placeholder icon stays.
                        synchronized (thumbCache) { thumbCache.put(uri, cropped); out = cropped; }
                    } catch (Throwable ignored) { }
                }
                final Bitmap result = out;
                handler.post(new Runnable() { @Override public void run() {
                    try {
                        // Drops the result if the activity is gone or nothing was decoded.
                        if (destroyed || isFinishing() || result == null) return;
                        if (uri.equals(thumb.getTag())) {
                            thumb.setImageBitmap(result);
                            thumb.setVisibility(View.VISIBLE);
                            placeholder.setVisibility(View.GONE);
                        }
                    } catch (Throwable ignored) { }
                } });
            }
        });
    }

    private void styleSmall(Button b) {
        try {
            b.setTextSize(13);
            b.setPadding(20, 10, 20, 10);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = 12; b.setLayoutParams(lp);
        } catch (Throwable ignored) { }
    }

    // ---- Completed list ----
    private void loadCompletedAsync() { loadCompletedAsync(false); }

    /**
     * Allows one load at a time. Without force, the load runs only once per activity. A forced
     * call that arrives while a load is running returns without queuing another.
     */
    private void loadCompletedAsync(final boolean force) {
        if (destroyed || isFinishing()) return;
        if (completedLoading) return; // already loading
        if (completedLoaded && !force) return;
        completedLoading = true;
        thumbExecutor.execute(new Runnable() { @Override public void run() {
            final java.util.ArrayList<LibraryHelper.Track> tracksNow = new java.util.ArrayList<>();
            // Each loader is wrapped on its own, so a failure in one still lets the other's tracks
            // show.
            try { tracksNow.addAll(LibraryHelper.loadSnaplyVideos(DownloadsActivity.this)); } catch (Throwable ignored) { }
            try { tracksNow.addAll(LibraryHelper.loadSnaplyAudio(DownloadsActivity.this)); } catch (Throwable ignored) { }
            // Sorts newest first by dateMs across videos and audio combined.
            try { java.util.Collections.sort(tracksNow, (x, y) -> Long.compare(y.dateMs, x.dateMs)); } catch (Throwable ignored) { }
            handler.post(new Runnable() { @Override public void run() {
                try {
                    if (destroyed || isFinishing()) return;
                    // Runs on the UI thread. completedLoading is cleared in finally, so even a
                    // failed build leaves the next load free to start.
                    completedLoaded = true;
                    // The signature is taken from the same list that is rendered, so
                    // checkCompletedChanged compares against what is actually shown.
                    lastCompletedSig = completedSignature(tracksNow);
                    buildCompletedRows(tracksNow);
                } finally {
                    completedLoading = false;
                }
            } });
        } });
    }

    /**
     * Example: three tracks whose newest dateMs is 1700 give "3:1700". An empty list gives "0:0".
     */
    private String completedSignature(java.util.List<LibraryHelper.Track> tracks) {
        long latest = 0;
        for (LibraryHelper.Track t : tracks) if (t.dateMs > latest) latest = t.dateMs;
        return tracks.size() + ":" + latest;
    }

    /**
     * Cheap freshness check: compares the library signature against what the
     * completed list currently shows and reloads only when it changed.
     */
    public void checkCompletedChanged() {
        // Skips the check while a load is running. A null library signature never triggers a
        // reload; any other mismatch forces one.
        if (completedLoading) return;
        try {
            String sig = LibraryHelper.snaplySignature(this);
            if (sig == null) return;
            if (!sig.equals(lastCompletedSig)) loadCompletedAsync(true);
        } catch (Throwable ignored) { }
    }

    // Remember the tapped row and the scroll position so the list returns to the
    // same place when the user comes back. The row offset is stored relative to
    // that row so it stays correct even if new items arrive above it.
    private void saveCompletedPosition(LibraryHelper.Track t, View row) {
        try {
            if (t == null || t.uri == null || dlScroll == null) return;
            // Kept in the "vd_downloads" preferences, so the position survives the activity being
            // recreated while a player is in front.
            final int scrollY = dlScroll.getScrollY();
            int rowTop = scrollY;
            // rowTop is the row's position inside the scroll content: the completed box's top plus
            // the row's top inside it. Example: scrollY 900 and rowTop 1000 store an offset of
            // -100, so the restore scrolls to 100 px above the row wherever it ends up.
            try { if (row != null && completedBox != null) rowTop = completedBox.getTop() + row.getTop(); } catch (Throwable ignored) { }
            // scrollY alone is the fallback restore path; rowOffset is used when
            // the saved row is found again.
            getSharedPreferences("vd_downloads", MODE_PRIVATE).edit()
                    .putBoolean("dl_restore_pending", true)
                    .putString("dl_restore_uri", t.uri)
                    .putInt("dl_restore_scroll_y", scrollY)
                    .putInt("dl_restore_row_offset", scrollY - rowTop)
                    .apply();
        } catch (Throwable ignored) { }
    }

    // Restore the saved position exactly once, after the completed list has been
    // laid out, so playing a downloaded item returns to the same top item/place.
    public void maybeRestoreCompletedScroll() {
        try {
            android.content.SharedPreferences p = getSharedPreferences("vd_downloads", MODE_PRIVATE);
            // Only one restore per saved position.
            if (!p.getBoolean("dl_restore_pending", false)) return;
            // Returns without clearing the flag, so the call made after the last batch, or a later
            // one, can still restore.
            if (completedBuildPending || !resumed) return; // wait until rows are built and visible
            final String uri = p.getString("dl_restore_uri", null);
            final int savedScrollY = p.getInt("dl_restore_scroll_y", 0);
            final int rowOffset = p.getInt("dl_restore_row_offset", 0);
            // The flag is cleared before scrolling, so the restore runs at most once even if this
            // method is called again.
            p.edit().putBoolean("dl_restore_pending", false).apply();
            final ScrollView sv = dlScroll;
            if (sv == null || completedBox == null) return;
            // Posted so the scroll runs after layout, when the children's getTop values are valid.
            sv.post(new Runnable() { @Override public void run() {
                try {
                    int target = savedScrollY;
                    if (uri != null) {
                        int n = completedBox.getChildCount();
                        for (int k = 0; k < n; k++) {
                            View child = completedBox.getChildAt(k);
                            // Each row's tag is its track uri, set in completedRowView. If no row
                            // matches, the saved scrollY is used instead.
                            if (child != null && uri.equals(child.getTag())) {
                                target = completedBox.getTop() + child.getTop() + rowOffset;
                                break;
                            }
                        }
                    }
                    // A negative target, for example a row near the top with a negative offset, is
                    // clamped to 0.
                    if (target < 0) target = 0;
                    sv.scrollTo(0, target);
                } catch (Throwable ignored) { }
            } });
        } catch (Throwable ignored) { }
    }

    private void buildCompletedRows(final java.util.List<LibraryHelper.Track> tracks) {
        // Cleared first; it is set again only when rows are left for later batches.
        completedBuildPending = false;
        completedBox.removeAllViews();
        if (tracks.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.lib_no_download); none.setTextSize(14); none.setTextColor(0xFFAAAAAA); none.setPadding(0, 8, 0, 0);
            completedBox.addView(none);
            return;
        }
        // In-flight generation so a rebuild cancels the old progressive pass.
        final int gen = ++completedGen;
        // Adds the first 30 rows now and the rest 30 per posted message. With 75 tracks that is 30
        // now, then 30, then 15, after which the flag clears and the scroll restore is tried.
        final int firstBatch = Math.min(30, tracks.size());
        for (int i = 0; i < firstBatch; i++) completedBox.addView(completedRowView(tracks.get(i), tracks));
        if (tracks.size() > firstBatch) {
            // Lazy-append the rest in batches to keep the UI thread responsive.
            completedBuildPending = true;
            // A one-element array, so the anonymous runnable can advance the next index between
            // runs.
            final int[] next = { firstBatch };
            handler.post(new Runnable() { @Override public void run() {
                try {
                    if (destroyed || isFinishing() || gen != completedGen) return;
                    int end = Math.min(tracks.size(), next[0] + 30);
                    for (int i = next[0]; i < end; i++) completedBox.addView(completedRowView(tracks.get(i), tracks));
                    next[0] = end;
                    // Re-posts itself instead of looping, so input and drawing can run between
                    // batches.
                    if (end < tracks.size()) handler.post(this);
                    else { completedBuildPending = false; maybeRestoreCompletedScroll(); }
                } catch (Throwable ignored) { }
            } });
        } else {
            maybeRestoreCompletedScroll();
        }
    }

    public View completedRowView(final LibraryHelper.Track t, final java.util.List<LibraryHelper.Track> all) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setBackground(cardBackground());
        item.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The uri tag lets maybeRestoreCompletedScroll find this row again.
        item.setTag(t.uri);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.bottomMargin = dp(10);
        item.setLayoutParams(ilp);
        // The frame stacks the kind icon under a hidden ImageView; loadThumbAsync shows the image
        // and hides the icon once a bitmap arrives.
        FrameLayout thumbBox = new FrameLayout(this);
        thumbBox.setBackgroundColor(0xFF0B1220);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(dp(72), dp(72));
        tlp.rightMargin = dp(12);
        TextView icon = new TextView(this);
        icon.setText(t.isVideo ? "▶" : "♪");
        icon.setTextSize(22); icon.setTextColor(t.isVideo ? 0xFF00E5FF : 0xFFFF6B00); icon.setGravity(Gravity.CENTER);
        thumbBox.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView thumbIv = new ImageView(this);
        thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbIv.setVisibility(View.GONE);
        thumbBox.addView(thumbIv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        item.addView(thumbBox, tlp);
        loadThumbAsync(t.uri, t.isVideo, thumbIv, icon);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this); title.setText(t.title != null ? t.title : ""); title.setTextSize(14); title.setTextColor(0xFFFFFFFF); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(title);
        TextView typeTv = new TextView(this);
        typeTv.setText(t.isVideo ? getString(R.string.dl_type_video) : getString(R.string.dl_type_audio));
        typeTv.setTextSize(11); typeTv.setTypeface(null, Typeface.BOLD);
        typeTv.setTextColor(t.isVideo ? 0xFF00E5FF : 0xFFFF6B00);
        col.addView(typeTv);
        TextView sub = new TextView(this); sub.setText(LibraryHelper.subtitle(t)); sub.setTextSize(12); sub.setTextColor(0xFFAAAAAA); col.addView(sub);
        item.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Always show trash — action depends on type/permission
            TextView del = new TextView(this);
            del.setText("🗑");
            del.setTextSize(20);
            del.setTextColor(0xFFFF5252);
            del.setGravity(Gravity.CENTER);
            del.setMinWidth(dp(48));
            del.setMinHeight(dp(48));
            del.setPadding(dp(12), dp(12), dp(12), dp(12));
            del.setOnClickListener(v -> showDeleteConfirm(t));
            item.addView(del, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setOnClickListener(v -> {
            // Saves the list position before starting the player, so the list can return to this
            // row later.
            saveCompletedPosition(t, item);
            startActivity(playerIntent(this, t, all));
        });
        return item;
    }

    /**
     * The player a tapped track opens; LibraryActivity opens its tracks the same way.
     */
    static Intent playerIntent(android.content.Context ctx, LibraryHelper.Track t, List<LibraryHelper.Track> all) {
        Intent intent;
        if (t.isVideo) {
            intent = new Intent(ctx, VideoPlayerActivity.class);
        } else {
            intent = new Intent(ctx, MusicPlayerActivity.class);
            java.util.ArrayList<String> uris = new java.util.ArrayList<>();
            java.util.ArrayList<String> titles = new java.util.ArrayList<>();
            // Builds the audio play queue from every non-video track, in list order, and finds
            // the tapped track's index, which defaults to 0 if it is not found. Example:
            // [audioA, video, audioB] with audioB tapped gives uris [A, B] and index 1.
            for (LibraryHelper.Track tr : all) { if (!tr.isVideo) { uris.add(tr.uri); titles.add(tr.title != null ? tr.title : ""); } }
            int idx = 0; for (int i = 0; i < uris.size(); i++) if (uris.get(i).equals(t.uri)) { idx = i; break; }
            intent.putStringArrayListExtra("uris", uris);
            intent.putStringArrayListExtra("titles", titles);
            intent.putExtra("index", idx);
        }
            // CLEAR_TOP together with SINGLE_TOP reuses a player instance already in the task
            // instead of stacking a new one.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Video players get a single uri and title rather than a queue.
        if (t.isVideo) { intent.putExtra("uri", t.uri); intent.putExtra("title", t.title); }
        return intent;
    }

    // ---- Delete flow for the completed list ----
    private void showDeleteConfirm(final LibraryHelper.Track t) {
        if (t == null) return;
        try {
            final java.util.ArrayList<LibraryHelper.Track> sel = new java.util.ArrayList<>();
            sel.add(t);
            final boolean softDelete = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && t.uri != null && t.uri.startsWith("content://");
            int typeRes = t.isVideo ? R.string.del_title_video : R.string.del_title_audio;
            int msgRes = softDelete
                    ? (t.isVideo ? R.string.del_trash_body_video : R.string.del_trash_body_audio)
                    : (t.isVideo ? R.string.del_perm_body_video : R.string.del_perm_body_audio);
            new AlertDialog.Builder(this)
                    .setTitle(typeRes)
                    .setMessage(getString(msgRes, 1))
                    .setPositiveButton(R.string.delete, (d, w) -> {
                        d.dismiss();
                        if (softDelete) requestTrash(sel); else permanentDeleteNow(sel);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Throwable e) { }
    }

    private void requestTrash(java.util.ArrayList<LibraryHelper.Track> sel) {
        try {
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
            for (LibraryHelper.Track t : sel) uris.add(Uri.parse(t.uri));
            pendingTrashTracks = new java.util.ArrayList<>(sel);
            // Passing true asks MediaStore to move the items to trash. The system shows its own
            // confirmation, and the answer comes back in onActivityResult under REQ_TRASH.
            PendingIntent pi = MediaStore.createTrashRequest(getContentResolver(), uris, true);
            startIntentSenderForResult(pi.getIntentSender(), REQ_TRASH, null, 0, 0, 0);
        } catch (Throwable e) {
            // Any failure while building or launching the request clears the pending selection and
            // shows the failure toast.
            pendingTrashTracks = null;
            Toast.makeText(this, R.string.del_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void permanentDeleteNow(java.util.ArrayList<LibraryHelper.Track> sel) {
        int ok = 0;
        for (LibraryHelper.Track t : sel) {
            boolean done = false;
            try {
                if (t.uri != null && t.uri.startsWith("content://")) { done = getContentResolver().delete(Uri.parse(t.uri), null, null) > 0; }
                else if (t.uri != null && t.uri.startsWith("file://")) { done = new java.io.File(Uri.parse(t.uri).getPath()).delete(); }
            } catch (Throwable e) { done = false; }
            if (done) ok++;
        }
        // Always reports the count, so 0 successes still reloads the list and shows the failure
        // toast.
        finishDeleteSuccess(ok, false);
    }

    private void finishDeleteSuccess(int ok, boolean movedToTrash) {
        try {
            // Force a rebuild so the deleted item disappears from the list immediately.
            loadCompletedAsync(true);
            if (ok <= 0) { Toast.makeText(this, R.string.del_failed, Toast.LENGTH_SHORT).show(); return; }
            if (!movedToTrash) {
                Toast.makeText(this, getString(R.string.del_deleted, ok), Toast.LENGTH_SHORT).show();
                return;
            }
            // Shows how many items went to trash; the banner hides itself after 5000 ms unless the
            // view link is tapped first.
            trashBannerTv.setText(getString(R.string.del_moved, ok));
            trashBanner.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideTrashBanner);
            handler.postDelayed(hideTrashBanner, 5000);
        } catch (Throwable ignored) { }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_TRASH) {
            try {
                // Copies and clears the pending tracks first. The count reported is the size of
                // the request, not a per-item check. A cancelled request reloads nothing.
                java.util.ArrayList<LibraryHelper.Track> trashed = pendingTrashTracks != null ? new java.util.ArrayList<>(pendingTrashTracks) : null;
                pendingTrashTracks = null;
                if (resultCode == RESULT_OK && trashed != null && !trashed.isEmpty()) finishDeleteSuccess(trashed.size(), true);
            } catch (Throwable ignored) { }
        }
    }

    private void refreshLive() {
        try {
        // Prefer the active entry of the shared download queue, then fall back to
        // the direct-download prefs, then to an in-progress merge.
            String title = null; long dled = -1, total = -1, speed = -1; boolean paused = false;
            boolean hasActive = false;
            try {
                for (DownloadQueue.Rec r : DownloadQueue.snapshot(this)) {
                    if ("active".equals(r.status)) {
                        title = r.displayName();
                        // The paused flag is read from the preferences that match the record kind:
                        // merge jobs use vd_merge, other jobs use vd_pending.
                        android.content.SharedPreferences qp = "merge".equals(r.kind)
                                ? getSharedPreferences("vd_merge", MODE_PRIVATE)
                                : getSharedPreferences("vd_pending", MODE_PRIVATE);
                        paused = qp.getBoolean("paused", false);
                        hasActive = true;
                        break;
                    }
                }
            } catch (Throwable ignored) { }
            // With no active queue record, a file name in vd_pending wins over an output name in
            // vd_merge.
            if (!hasActive) {
                android.content.SharedPreferences pending = getSharedPreferences("vd_pending", MODE_PRIVATE);
                title = pending.getString("fileName", null); paused = pending.getBoolean("paused", false);
                if (title == null) {
                    android.content.SharedPreferences merge = getSharedPreferences("vd_merge", MODE_PRIVATE);
                    title = merge.getString("outputName", null); paused = merge.getBoolean("paused", false);
                }
            }
            android.content.SharedPreferences prog = getSharedPreferences("vd_progress", MODE_PRIVATE);
            int percent = 0;
            // With no title there is no download, so only the idle view or a brief finished view
            // can show.
            if (title == null) {
                // Show the finished state for a few seconds, then clear the saved
                // progress and show the normal "no active download" view.
                String stage = prog.getString("stage", "");
                if ("done".equals(stage)) {
                    long now = System.currentTimeMillis();
                    // The first tick that sees stage "done" starts the timer. With the 1 s poller,
                    // the finished view shows for about five ticks, then vd_progress is cleared
                    // and the idle view follows.
                    if (doneShownAt == 0) doneShownAt = now;
                    if (now - doneShownAt < 5000L) {
                        liveTitle.setText(""); liveStatus.setText("ডাউনলোড শেষ।"); liveProgress.setVisibility(View.VISIBLE); liveProgress.setIndeterminate(false); liveProgress.setProgress(100);
                        liveToggleBtn.setVisibility(View.GONE); liveCancelBtn.setVisibility(View.GONE);
                        return;
                    } else { try { prog.edit().clear().apply(); } catch (Throwable ignored) { } doneShownAt = 0; }
                } else { doneShownAt = 0; }
                liveTitle.setText(""); liveStatus.setText(getString(R.string.lib_no_download)); liveProgress.setVisibility(View.GONE);
                liveToggleBtn.setVisibility(View.GONE);
                liveCancelBtn.setVisibility(View.GONE);
                return;
            }
            // A download exists, so any finished timer is reset.
            doneShownAt = 0;
            liveToggleBtn.setVisibility(View.VISIBLE);
            liveCancelBtn.setVisibility(View.VISIBLE);
            liveTitle.setText(title);
            dled = prog.getLong("downloaded", -1); total = prog.getLong("total", -1); speed = prog.getLong("speed", -1);
            // Integer percent computed in long. Example: 3,500,000 of 10,000,000 bytes gives 35.
            // An unknown total leaves it at 0.
            if (dled >= 0 && total > 0) percent = (int) ((dled * 100) / total);
            String stageNow = prog.getString("stage", "downloading");
            String failReason = prog.getString("failReason", null);
            String failStage = prog.getString("failStage", null);
            // Order of precedence: failed first, then paused, then merging or saving, then plain
            // downloading.
            if ("failed".equals(stageNow)) {
                String stageShown = DownloadQueue.stageText(failStage);
                String reason = DownloadQueue.reasonTextForRaw(failReason);
                // Combines a fixed prefix, an optional stage label and the reason text that
                // DownloadQueue maps from the raw fail reason.
                liveStatus.setText("\u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7" + (stageShown.isEmpty() ? "" : (" — " + stageShown)) + ": " + reason + "। আবার চেষ্টা করুন।");
                liveToggleBtn.setText("ডাউনলোড চালু করুন");
                liveProgress.setVisibility(View.VISIBLE); liveProgress.setIndeterminate(false); liveProgress.setProgress(percent);
            } else if (paused) {
                liveStatus.setText("বিরতিতে আছে — " + percent + "%");
                liveToggleBtn.setText("ডাউনলোড চালু করুন");
                liveProgress.setVisibility(View.VISIBLE); liveProgress.setIndeterminate(false); liveProgress.setProgress(percent);
            } else if ("merging".equals(stageNow) || "saving".equals(stageNow)) {
                liveStatus.setText("মার্জ/সেভ হচ্ছে… " + percent + "%");
                liveToggleBtn.setText("ডাউনলোড বন্ধ করুন");
                liveProgress.setVisibility(View.VISIBLE); liveProgress.setIndeterminate(false); liveProgress.setProgress(percent);
            } else {
                // Watchdog: if the saved progress stays unchanged for over 60s,
                // re-kick the download services (at most once per 60s).
                if (!paused && "downloading".equals(stageNow) && dled >= 0) {
                    long now = System.currentTimeMillis();
                    // A byte count that changes resets the stall timer. An unchanged count older
                    // than 60 s re-kicks the services, at most once per 60 s. Example: stuck at
                    // 5000 bytes from t = 0 fires once past t = 60 s and then no sooner than 60 s
                    // later.
                    if (dled != dlWatchdogLastSeen) { dlWatchdogLastSeen = dled; dlWatchdogLastSeenAt = now; }
                    else if (now - dlWatchdogLastSeenAt > 60000L && now - dlWatchdogLastFire > 60000L) {
                        dlWatchdogLastFire = now;
                        try { startService(new Intent(this, DownloadProgressService.class)); } catch (Throwable ignored) { }
                        try { startService(new Intent(this, MergeDownloadService.class)); } catch (Throwable ignored) { }
                    }
                } else { dlWatchdogLastSeen = dled; dlWatchdogLastSeenAt = System.currentTimeMillis(); }
                // An unknown size shows "?", and a negative speed drops the speed part entirely.
                String size = dled >= 0 ? LibraryHelper.fmtSize(dled) : "?";
                String tot = total > 0 ? LibraryHelper.fmtSize(total) : "?";
                String spd = speed >= 0 ? " • " + LibraryHelper.fmtSize(speed) + "/s" : "";
                liveStatus.setText(percent + "% • " + size + "/" + tot + spd);
                liveToggleBtn.setText("ডাউনলোড বন্ধ করুন");
                liveProgress.setVisibility(View.VISIBLE); liveProgress.setIndeterminate(false); liveProgress.setProgress(percent);
            }
        } catch (Throwable ignored) { }
    }

    private void onDownloadToggle() {
        try {
            android.content.SharedPreferences pend = getSharedPreferences("vd_pending", MODE_PRIVATE);
            android.content.SharedPreferences merge = getSharedPreferences("vd_merge", MODE_PRIVATE);
            // Either preference file reporting paused, or a failed stage, makes the action
            // "resume"; otherwise it is "pause".
            boolean paused = pend.getBoolean("paused", false) || merge.getBoolean("paused", false);
            android.content.SharedPreferences prog = getSharedPreferences("vd_progress", MODE_PRIVATE);
            String stage = prog.getString("stage", "");
            boolean failed = "failed".equals(stage);
            String action = (paused || failed) ? "resume" : "pause";
            // The same control goes to both services, since nothing here records which one is
            // running the job.
            Intent intent = new Intent(this, DownloadProgressService.class); intent.putExtra("control", action); startService(intent);
            Intent mergeIntent = new Intent(this, MergeDownloadService.class); mergeIntent.putExtra("control", action); startService(mergeIntent);
            Toast.makeText(this, paused || failed ? "ডাউনলোড চালু হচ্ছে" : "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) { }
        // Called outside the try, so the labels refresh even if sending the control failed.
        refreshLive();
    }

    /**
     * Sends cancel to both services and then refreshes the live and queue sections at once.
     */
    private void onDownloadCancel() {
        try {
            Intent intent = new Intent(this, DownloadProgressService.class); intent.putExtra("control", "cancel"); startService(intent);
            Intent mergeIntent = new Intent(this, MergeDownloadService.class); mergeIntent.putExtra("control", "cancel"); startService(mergeIntent);
            Toast.makeText(this, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) { }
        refreshLive(); refreshQueue();
    }

    // ---- Shared queue (sequential download queue) ----
    public void refreshQueue() {
        try {
            // Build a signature of the current queue so we only rebuild the list
            // when something actually changed — otherwise it flickers every tick.
            StringBuilder sb = new StringBuilder();
            java.util.List<DownloadQueue.Rec> snap = DownloadQueue.snapshot(this);
            // The signature covers only id, status, failReason and failStage; a change to any
            // other record field does not trigger a rebuild.
            for (DownloadQueue.Rec r : snap) sb.append(r.id).append('=').append(r.status).append(':').append(r.failReason).append(':').append(r.failStage).append(';');
            String sig = sb.toString();
            // queueBuilt makes sure the first call always builds, even if lastQueueSig were to
            // match by chance.
            if (sig.equals(lastQueueSig) && queueBuilt) return;
            lastQueueSig = sig; queueBuilt = true;
            queueBox.removeAllViews();
            java.util.ArrayList<DownloadQueue.Rec> recs = new java.util.ArrayList<>();
            // The active record is left out because the live section already shows it.
            for (DownloadQueue.Rec r : snap) if (!"active".equals(r.status)) recs.add(r);
            // An empty queue hides both the header and the box.
            if (recs.isEmpty()) { queueHead.setVisibility(View.GONE); queueBox.setVisibility(View.GONE); return; }
            queueHead.setVisibility(View.VISIBLE); queueBox.setVisibility(View.VISIBLE);
            for (final DownloadQueue.Rec r : recs) {
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
                row.setBackground(cardBackground());
                row.setPadding(dp(12), dp(12), dp(12), dp(12));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.bottomMargin = dp(10);
                row.setLayoutParams(rlp);
                TextView t = new TextView(this); t.setText(r.displayName() != null ? r.displayName() : ""); t.setTextSize(14); t.setTextColor(0xFFFFFFFF); t.setMaxLines(2); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
                row.addView(t);
                TextView status = new TextView(this);
                String stg = DownloadQueue.stageText(r.failStage);
                String stgTxt = stg.isEmpty() ? "" : (" — " + stg);
                String statusTxt;
                // Waiting, retry, paused and failed each get a fixed label; retry and failed add
                // the stage and reason when present. Any other status is shown as its raw string.
                if ("waiting".equals(r.status)) statusTxt = "\u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be\u09af\u09bc";
                else if ("retry".equals(r.status)) statusTxt = "আবার চেষ্টা করা হবে" + stgTxt + (r.failReason == null || r.failReason.isEmpty() ? "" : (" (" + DownloadQueue.reasonText(r.failReason) + ")"));
                else if ("paused".equals(r.status)) statusTxt = "বিরতিতে আছে";
                else if ("failed".equals(r.status)) statusTxt = "ব্যর্থ" + stgTxt + ": " + DownloadQueue.reasonText(r.failReason);
                else statusTxt = r.status;
                status.setText(statusTxt);
                status.setTextSize(12); status.setTextColor(0xFFAAAAAA);
                row.addView(status);
                LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
                // Only paused and failed jobs get a resume button. It calls DownloadQueue.retryNow
                // and then pumps both services.
                if ("paused".equals(r.status) || "failed".equals(r.status)) {
                    Button resume = new Button(this); resume.setText("ডাউনলোড চালু করুন");
                    resume.setOnClickListener(v -> { try { DownloadQueue.retryNow(DownloadsActivity.this, r.id); pumpBothServices(); Toast.makeText(DownloadsActivity.this, "ডাউনলোড চালু হচ্ছে", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { } refreshQueue(); refreshLive(); });
                    styleSmall(resume); actions.addView(resume);
                }
                Button cancel = new Button(this); cancel.setText("বাতিল করুন");
                // Cancel removes the queue record and then deletes that job's temporary files.
                cancel.setOnClickListener(v -> { try { DownloadQueue.remove(DownloadsActivity.this, r.id); deleteQueueJobTemps(r); Toast.makeText(DownloadsActivity.this, "\u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { } refreshQueue(); refreshLive(); });
                styleSmall(cancel); actions.addView(cancel);
                row.addView(actions);
                queueBox.addView(row);
            }
        } catch (Throwable ignored) { }
    }

    private void pumpBothServices() {
        LocaleHelper.pumpDownloads(this);
    }

    /**
     * Temporary names come from the absolute hashCode of the display name under vd_temp, in
     * external app storage or internal storage as a fallback. Merge jobs drop v_<hash>.mp4 and
     * a_<hash>.m4a plus their .parts files; other jobs drop dl_<hash>.tmp and its .parts file.
     * Only these exact names are deleted; the directory is never listed.
     */
    private void deleteQueueJobTemps(DownloadQueue.Rec r) {
        try {
            java.io.File base = getExternalFilesDir(null);
            if (base == null) base = getFilesDir();
            java.io.File tmp = new java.io.File(base, "vd_temp");
            if ("merge".equals(r.kind)) {
                String vName = "v_" + Math.abs(r.displayName().hashCode()) + ".mp4";
                String aName = "a_" + Math.abs(r.displayName().hashCode()) + ".m4a";
                new java.io.File(tmp, vName).delete(); new java.io.File(tmp, vName + ".parts").delete();
                new java.io.File(tmp, aName).delete(); new java.io.File(tmp, aName + ".parts").delete();
            } else {
                java.io.File f = new java.io.File(tmp, "dl_" + Math.abs(r.displayName().hashCode()) + ".tmp");
                f.delete(); new java.io.File(f.getAbsolutePath() + ".parts").delete();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Each run refreshes the live and queue sections and then reschedules itself 1000 ms later, so
     * intervals are counted from the end of each run. The poller keeps running while paused, and
     * only onDestroy removes it.
     */
    private void startPoller() {
        poller = new Runnable() {
            @Override public void run() {
                try { refreshLive(); } catch (Throwable ignored) { }
                try { refreshQueue(); } catch (Throwable ignored) { }
                if (++pollerTicks % 3 == 0) checkCompletedChanged();
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(poller);
    }
}
