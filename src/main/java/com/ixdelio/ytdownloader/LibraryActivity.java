package com.ixdelio.ytdownloader;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's videos and audio from LibraryHelper in two sections. A video tap opens the
 * video player; an audio tap opens the music player with every listed audio track as its queue.
 */
public class LibraryActivity extends Activity {

    private static final int REQ_MEDIA = 9053;
    private LinearLayout content;
    private volatile boolean destroyed = false;

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable cardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF16233D);
        bg.setCornerRadius(dp(12));
        return bg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.apply(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B1220);
        scroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFF0B1220);
        content.setPadding(32, 24, 32, 32);
        scroll.addView(content);
        setContentView(scroll);

        // Keep content clear of the status bar.
        DownloadsActivity.keepClearOfStatusBar(scroll);

        // Without media permission the list still loads (LibraryHelper falls back to its own
        // folders); the grant triggers a reload.
        if (!LibraryHelper.hasMediaPermission(this)) {
            try { requestPermissions(LibraryHelper.neededMediaPermissions(), REQ_MEDIA); } catch (Throwable ignored) { }
        }
        loadAsync();
    }

    @Override protected void onDestroy() { destroyed = true; super.onDestroy(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MEDIA) loadAsync();
    }

    // Queries off the UI thread, then rebuilds both sections on it.
    private void loadAsync() {
        new Thread(new Runnable() {
            @Override public void run() {
                List<LibraryHelper.Track> v = null, a = null;
                try { v = LibraryHelper.loadVideos(LibraryActivity.this); } catch (Throwable ignored) { }
                try { a = LibraryHelper.loadAudio(LibraryActivity.this); } catch (Throwable ignored) { }
                final List<LibraryHelper.Track> videos = v != null ? v : new ArrayList<LibraryHelper.Track>();
                final List<LibraryHelper.Track> audio = a != null ? a : new ArrayList<LibraryHelper.Track>();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (destroyed || isFinishing()) return;
                        build(videos, audio);
                    }
                });
            }
        }).start();
    }

    private void build(List<LibraryHelper.Track> videos, List<LibraryHelper.Track> audio) {
        try {
            content.removeAllViews();
            addSection(R.string.lib_video, R.string.lib_no_videos, videos);
            addSection(R.string.lib_audio, R.string.lib_no_audio, audio);
        } catch (Throwable ignored) { }
    }

    private void addSection(int headRes, int emptyRes, List<LibraryHelper.Track> tracks) {
        TextView head = new TextView(this);
        head.setText(headRes);
        head.setTextSize(16);
        head.setTextColor(0xFF00E5FF);
        head.setTypeface(null, Typeface.BOLD);
        head.setPadding(0, 32, 0, 8);
        content.addView(head);
        if (tracks.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(emptyRes); none.setTextSize(14); none.setTextColor(0xFFAAAAAA); none.setPadding(0, 8, 0, 0);
            content.addView(none);
            return;
        }
        for (LibraryHelper.Track t : tracks) content.addView(rowView(t, tracks));
    }

    private LinearLayout rowView(final LibraryHelper.Track t, final List<LibraryHelper.Track> all) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(cardBackground());
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = dp(10);
        row.setLayoutParams(rlp);
        TextView title = new TextView(this); title.setText(t.title != null ? t.title : ""); title.setTextSize(14); title.setTextColor(0xFFFFFFFF); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(title);
        // Size • date; an unknown date is left out.
        String date = LibraryHelper.fmtDate(t.dateMs);
        String info = LibraryHelper.fmtSize(t.sizeBytes) + (date.isEmpty() ? "" : " • " + date);
        TextView sub = new TextView(this); sub.setText(info); sub.setTextSize(12); sub.setTextColor(0xFFAAAAAA);
        row.addView(sub);
        row.setOnClickListener(v -> open(t, all));
        return row;
    }

    // Same intents as the completed list in DownloadsActivity.
    private void open(LibraryHelper.Track t, List<LibraryHelper.Track> all) {
        try { startActivity(DownloadsActivity.playerIntent(this, t, all)); } catch (Throwable ignored) { }
    }
}
