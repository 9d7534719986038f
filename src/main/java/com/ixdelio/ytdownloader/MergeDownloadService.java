/*
 * Runs a foreground Android service that downloads a separate video stream and audio stream in
 * parallel and combines them into one file saved through MediaStore. Jobs live in DownloadQueue:
 * pump claims one runnable merge record at a time, marks it active and runs runMergeJob on a
 * worker thread. Meanwhile the vd_merge preferences journal the running job, so onCreate can
 * requeue it after the process dies. Output comes from a ProgressiveMuxPump working during the
 * download, or else from a full MediaMuxer pass in mergeJob. Finishing or failing a job goes
 * through finishMergeTail or failCurrent, which clear current, release the queue slot and pump
 * again.
 */
package com.ixdelio.ytdownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Merge download service.
 *
 * Downloads separate video and audio streams and merges them into one file.
 *  • DownloadQueue is the durable source of truth (id/status/retryAt/try counts).
 *  • Multiple jobs may be queued; only one runs at a time. After each job (success
 *    OR failure) the next queued/retry-ready job is pumped; if none remain, the
 *    service stops.
 *  • Failures are classified as transient (retry) or permanent (final status).
 */
public class MergeDownloadService extends Service {

    /**
     * One id serves the ongoing progress notification and every startForeground call. Each update
     * therefore replaces the same notification instead of stacking new ones.
     */
    private static final int NOTIF_ID = 1001;
    /**
     * The alert ids differ from NOTIF_ID, so the start and completion alerts stay visible beside
     * the ongoing notification. postAlert picks the finished icon by comparing its id with
     * ALERT_DONE_ID.
     */
    private static final int ALERT_START_ID = 1101;
    private static final int ALERT_DONE_ID = 1102;
    /**
     * CHANNEL is the low-importance channel created in onCreate for the ongoing notification.
     * ALERT_CHANNEL is the high-importance channel that postAlert creates for the one-off start
     * and done alerts.
     */
    private static final String CHANNEL = "vd_downloads";
    private static final String ALERT_CHANNEL = "vd_alerts";

    private NotificationManager notificationManager;
    /**
     * Set per job in runMergeJob from the output name's hash, then read by mergeJob and
     * deleteTemps on the same worker thread. The values persist after a job ends, so deleteTemps
     * always targets the names of the most recently started job.
     */
    private String tempVideoName;
    private String tempAudioName;

    /** The job currently running in this service (null = idle). */
    private volatile Job current;
    /**
     * Queue record id of current. pump sets it together with current, and failCurrent and
     * finishMergeTail clear both together. It is volatile because the pause and cancel handlers
     * read it on the main thread while the worker thread changes it.
     */
    private volatile String currentQueueId;
    /** Our startForeground has been called (must be once per startForegroundService). */
    private boolean foregroundShown = false;

    /**
     * Built once in acquireWakeLock with reference counting off, so repeated acquire calls need
     * only a single release. It is released when the service waits for a retry, stops, or is
     * destroyed.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Wi-Fi lock paired with the wake lock. It is created, acquired and released alongside it, so
     * the radio stays up while a job transfers data.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Job is a snapshot of one queue record's fields, used by the worker thread. recovered marks
     * that fresh URLs were already fetched once after a 403; runMergeJob checks it so
     * re-extraction happens at most once per job.
     */
    static class Job {
        String videoUrl, audioUrl, outputName;
        int height;
        String videoId;
        boolean recovered;

        /**
         * Private constructor: Jobs are created only by onStartCommand and pump inside this class.
         */
        private Job() {}
    }

    /**
     * Installs crash reporting, applies the locale, creates the low-importance channel and enters
     * the foreground immediately. It then rebuilds a queue record for any job journalled in
     * vd_merge by an earlier process, so a merge interrupted by process death resumes or stays
     * paused.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A failure to install the crash reporter is swallowed, so the service can still start and
        // reach startForeground.
        try { CrashReporter.install(this); } catch (Throwable ignored) {}
        LocaleHelper.apply(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(ch);

        // startForeground immediately (required if started via startForegroundService).
        foregroundNow();

        // Ensure any unfinished merge job from a previous session is queued + recovered.
        try {
            SharedPreferences p = getSharedPreferences("vd_merge", MODE_PRIVATE);
            String vUrl = p.getString("videoUrl", null);
            String aUrl = p.getString("audioUrl", null);
            String out = p.getString("outputName", null);
            if (vUrl != null && aUrl != null && out != null) {
                // The lookup uses kind "merge" plus the output name. A record already in the queue
                // is reused rather than enqueued a second time, so repeated restarts do not
                // duplicate the job.
                DownloadQueue.Rec r = DownloadQueue.byName(this, "merge", out);
                if (r == null) {
                    r = DownloadQueue.mergeRec(vUrl, aUrl, out,
                            p.getInt("height", 0), p.getString("videoId", null));
                    DownloadQueue.enqueue(this, r);
                }
                // A journalled pause takes priority and keeps the record paused. Otherwise, a
                // record still marked active belonged to a process that died mid-job, so
                // requeueFront puts it first to run. Waiting and retry records are left alone.
                if (p.getBoolean("paused", false)) {
                    DownloadQueue.markPaused(this, r.id);
                } else if ("active".equals(r.status)) {
                    DownloadQueue.requeueFront(this, r.id);
                }
            }
            // This pump starts the recovered job or any other runnable record. Errors anywhere in
            // recovery are swallowed, so an unreadable journal never prevents the service from
            // starting.
            pump();
        } catch (Throwable ignored) {}
    }

    /**
     * The user swiped the app from recents. Keep the active download alive.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only a running job matters here: the locks are re-acquired and the foreground
        // notification refreshed. An idle service does nothing when its task is swiped away.
        try {
            if (current != null) {
                acquireWakeLock();
                showNotification(getString(R.string.downloading));
            }
        } catch (Throwable ignored) {}
    }

    /** Call startForeground at least once; safe to call repeatedly. */
    private void foregroundNow() {
        // The placeholder notification uses the same NOTIF_ID as showNotification, so later
        // progress updates replace it. foregroundShown is read by pumpAndMaybeStop, which waits
        // for a due retry only after the service has entered the foreground.
        try {
            Notification.Builder idle = new Notification.Builder(this, CHANNEL)
                    .setContentTitle("Snaply")
                    .setContentText(getString(R.string.downloading))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true);
            startForeground(NOTIF_ID, idle.build());
            foregroundShown = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Dispatches on the control extra. Pause, resume and cancel act on the running job or the
     * journalled one; an intent with a videoUrl enqueues a new merge; anything else just pumps.
     * The forwarded extra marks controls sent by DownloadProgressService, so this service does not
     * send them back again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Always satisfy startForegroundService contract first.
            foregroundNow();

            // A null intent means the system restarted the service without an intent. onCreate has
            // already requeued the journalled job and pumped, so there is nothing more to do here.
            if (intent == null) { return START_REDELIVER_INTENT; }
            String control = intent.getStringExtra("control");
            boolean forwarded = intent.getBooleanExtra("forwarded", false);

            // Pause sets the shared FastDownloader.paused flag and writes paused=true into the
            // journal. A later onCreate then marks the recovered record paused instead of
            // restarting it.
            if ("pause".equals(control)) {
                // Mirror the control to the video service unless it came from there.
                if (!forwarded) { forwardControl("pause"); }
                FastDownloader.paused = true;
                getSharedPreferences("vd_merge", MODE_PRIVATE).edit().putBoolean("paused", true).apply();
                // With no job running, only a journalled record in the retry or waiting state is
                // switched to paused. Active, done or missing records are left unchanged.
                if (current == null) {
                    // Queued/retry merge — mark paused in queue.
                    try {
                        SharedPreferences p = getSharedPreferences("vd_merge", MODE_PRIVATE);
                        String out = p.getString("outputName", null);
                        if (out != null) {
                            DownloadQueue.Rec r = DownloadQueue.byName(this, "merge", out);
                            if (r != null && ("retry".equals(r.status) || "waiting".equals(r.status))) {
                                DownloadQueue.markPaused(this, r.id);
                            }
                        }
                    } catch (Throwable ignored) {}
                } else {
                    // Active job — cancel the loops so they stop cleanly.
                    String qid = currentQueueId;
                    // For a running job, the record is marked paused before cancelled is raised.
                    // The downloads can then stop, and failCurrent, seeing cancelled, skips the
                    // failure bookkeeping that would otherwise move the record to retry.
                    if (qid != null) { try { DownloadQueue.markPaused(this, qid); } catch (Throwable ignored) {} FastDownloader.cancelled = true; }
                }
                showNotification(getString(R.string.downloading) + " — paused");
                // Pumping after a pause can start another runnable record when no job is running.
                // With a job still running, pump returns at once.
                pump();
                return START_NOT_STICKY;
            }

            // Resume clears both FastDownloader flags and the journalled pause. It rebuilds the
            // queue record from the journal if the record is gone, and retryNow makes any
            // non-active record runnable at once.
            if ("resume".equals(control)) {
                if (!forwarded) { forwardControl("resume"); }
                FastDownloader.paused = false;
                FastDownloader.cancelled = false;
                getSharedPreferences("vd_merge", MODE_PRIVATE).edit().putBoolean("paused", false).apply();
                // Re-queue the journalled job if needed and make it runnable now.
                try {
                    SharedPreferences p = getSharedPreferences("vd_merge", MODE_PRIVATE);
                    String vUrl = p.getString("videoUrl", null);
                    String aUrl = p.getString("audioUrl", null);
                    String out = p.getString("outputName", null);
                    DownloadQueue.Rec r = out != null ? DownloadQueue.byName(this, "merge", out) : null;
                    if (r == null && vUrl != null && aUrl != null && out != null) {
                        r = DownloadQueue.mergeRec(vUrl, aUrl, out,
                                p.getInt("height", 0), p.getString("videoId", null));
                        DownloadQueue.enqueue(this, r);
                    }
                    if (r != null && !"active".equals(r.status)) { DownloadQueue.retryNow(this, r.id); }
                } catch (Throwable ignored) {}
                pump();
                // With START_REDELIVER_INTENT, the system redelivers the last intent if the
                // process is killed, so the resume request is not lost.
                return START_REDELIVER_INTENT;
            }

            // Cancel targets the running job if there is one, otherwise the journalled job found
            // by output name. Its record is removed and released, and its temp files, the pump's
            // pending MediaStore entry and pipe files, and both preference files are wiped.
            if ("cancel".equals(control)) {
                if (!forwarded) { forwardControl("cancel"); }
                FastDownloader.cancelled = true;
                FastDownloader.paused = false;
                String qid = null;
                String out = null;
                Job cur = current;
                if (cur != null) { qid = currentQueueId; out = cur.outputName; }
                // Queued only (no running job):
                else {
                    out = getSharedPreferences("vd_merge", MODE_PRIVATE).getString("outputName", null);
                    DownloadQueue.Rec r = out != null ? DownloadQueue.byName(this, "merge", out) : null;
                    if (r != null) qid = r.id;
                }
                // Removing the record drops it from the queue, and releasing the id frees the run
                // slot, so the next pump can claim another record.
                if (qid != null) { DownloadQueue.remove(this, qid); } if (qid != null) { DownloadQueue.release(qid); }
                deleteMergeTempsFor(out);
                try {
                    SharedPreferences mp = getSharedPreferences("vd_merge", MODE_PRIVATE);
                    // pipeEntryUri is the pending MediaStore entry written by the progressive
                    // pump. Deleting it keeps a half-written hidden item from staying in the media
                    // collection after cancel.
                    String uri = mp.getString("pipeEntryUri", null);
                    if (uri != null) { try { getContentResolver().delete(android.net.Uri.parse(uri), null, null); } catch (Throwable ignored) {} }
                    // Pipe files are named mux_ plus the absolute hash of the output name plus
                    // .pipe, possibly with more suffixes. The startsWith match removes all of them
                    // from both the internal vd_mux folder and the temp folder.
                    if (out != null) { String base = "mux_" + Math.abs(out.hashCode()) + ".pipe"; java.io.File[] dirs = { new java.io.File(getFilesDir(), "vd_mux"), tempDir() }; for (java.io.File d : dirs) { java.io.File[] fs = d.listFiles(); if (fs != null) for (java.io.File f : fs) if (f.getName().startsWith(base)) { try { f.delete(); } catch (Throwable ignored) {} } } }
                } catch (Throwable ignored) {}
                // Clearing vd_merge removes the journal, so a later onCreate will not revive the
                // cancelled job. Clearing vd_progress resets what the UI reads.
                getSharedPreferences("vd_merge", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("vd_progress", MODE_PRIVATE).edit().clear().apply();
                // stopForeground(true) also removes the ongoing notification, so no Pause or
                // Cancel actions remain for a job that no longer exists.
                try { stopForeground(true); } catch (Throwable ignored) {}
                // The video service is asked to pump, since the next runnable record may belong to
                // it rather than to this service.
                pokeDirectService();
                pumpAndMaybeStop();
                return START_NOT_STICKY;
            }

            // New merge request.
            if (!intent.hasExtra("videoUrl")) {
                // Stray start — just re-pump.
                pumpAndMaybeStop();
                return START_REDELIVER_INTENT;
            }

            // Blank URLs or a missing output name drop the request without queueing. This Job
            // serves only to check the extras; the running Job is built by pump from the queue
            // record.
            Job job = new Job();
            job.videoUrl = intent.getStringExtra("videoUrl");
            job.audioUrl = intent.getStringExtra("audioUrl");
            job.outputName = intent.getStringExtra("outputName");
            job.height = intent.getIntExtra("height", 0);
            job.videoId = intent.getStringExtra("videoId");
            if (job.videoUrl == null || job.audioUrl == null || job.outputName == null
                    || job.videoUrl.isEmpty() || job.audioUrl.isEmpty()) {
                return START_NOT_STICKY;
            }
            DownloadQueue.Rec rec = DownloadQueue.mergeRec(job.videoUrl, job.audioUrl,
                    job.outputName, job.height, job.videoId);
            DownloadQueue.enqueue(this, rec);
            // If the service is idle, the new record starts now; otherwise it waits in the queue
            // behind the running job.
            pumpAndMaybeStop();
            return START_REDELIVER_INTENT;
        } catch (Throwable e) {
            // Last-ditch: never crash with un-called startForeground.
            try { showNotification(getString(R.string.notif_failed)); } catch (Throwable ignored) {}
            // Foreground has already been entered by foregroundNow. On any unexpected error a
            // failed notification is shown and the service is not restarted for this intent.
            return START_NOT_STICKY;
        }
    }

    /**
     * Uses app-specific external storage, or internal storage when that is unavailable; the
     * vd_temp subfolder holds the raw stream files and their sidecars. runMergeJob creates the
     * folder; this method only builds the path.
     */
    private File tempDir() {
        File d = getExternalFilesDir(null);
        if (d == null) d = getFilesDir();
        return new File(d, "vd_temp");
    }

    /** Forward a control action to the video service for unified handling. */
    private void forwardControl(String action) {
        // The control is sent with forwarded=true through a plain startService. Because this class
        // skips forwarding when that flag is set, a mirrored control stops after one hop between
        // the two services.
        try {
            Intent i = new Intent(this, DownloadProgressService.class);
            i.putExtra("control", action);
            i.putExtra("forwarded", true);
            startService(i);
        } catch (Throwable ignored) {}
    }

    /** Precise decimal size label (one decimal below 100 MB, no decimals above). */
    private static String preciseSize(long bytes) {
        // Uses binary units. Below 1,048,576 bytes it gives whole KB by integer division, for
        // example 512,000 bytes gives 500 KB. Larger values give MB: 5,242,880 shows 5.0 MB and
        // 157,286,400 shows 150 MB. String.format uses the default locale.
        if (bytes < 1024L * 1024L) return (bytes / 1024L) + " KB";
        double mb = bytes / (1024.0 * 1024.0);
        return (mb >= 100.0) ? String.format("%.0f MB", mb) : String.format("%.1f MB", mb);
    }

    /**
     * Keeps the CPU and the Wi-Fi radio awake for a job. Each lock is built once, and the isHeld
     * checks make repeated calls harmless. A failure with either lock is swallowed separately, so
     * one unavailable lock does not stop the other from being held.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoDownloader:merge");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (Throwable ignored) {}
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "VideoDownloader:merge");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } catch (Throwable ignored) {}
    }

    /**
     * Releases each lock only if it is held; the two releases are guarded separately.
     */
    private void releaseWakeLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
    }

    /**
     * Pick up the next queued/retry-ready job and start it if no job is currently
     * running. Returns true if a job is running.
     */
    private boolean pump() {
        // The claim runs in four steps: peek the earliest runnable record, hand non-merge records
        // to the video service, win tryAcquire, then set current and mark the record active before
        // starting the worker. Because current is set before the thread starts, later pumps return
        // at the first check.
        try {
            if (current != null) return true; // already running one

            DownloadQueue.Rec next = DownloadQueue.peekRunnable(this, System.currentTimeMillis());
            if (next == null) return false;

            // Only merge records run here; a record of another kind is left in place for
            // DownloadProgressService, which is poked to claim it.
            if (!"merge".equals(next.kind)) {
                // Not our job (video service's). Hand back and let it pump.
                pokeDirectService();
                return false;
            }
            // tryAcquire keeps the same record from being claimed twice, whether by another pump
            // or by the video service. Losing the race returns false without changing current.
            if (!DownloadQueue.tryAcquire(this, next.id)) return false; // lost the race

            Job job = new Job();
            job.videoUrl = next.videoUrl;
            job.audioUrl = next.audioUrl;
            job.outputName = next.outputName;
            job.height = next.height;
            job.videoId = next.videoId;
            job.recovered = next.recovered;

            current = job;
            currentQueueId = next.id;
            DownloadQueue.markActive(this, next.id);

            final String qid = next.id;
            // Each job gets its own plain thread. runMergeJob ends in failCurrent or
            // finishMergeTail, and those clear current, so the next pump can start a job.
            new Thread(new Runnable() { public void run() { runMergeJob(job, qid); } }).start();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Non-blocking pump; stops the service when nothing is left to do. */
    public void pumpAndMaybeStop() {
        // When nothing can start and nothing is running, there are two outcomes. If a retry is due
        // later and the service is in the foreground, it schedules itself for that time. Otherwise
        // it releases the locks, leaves the foreground and stops the service.
        try {
            if (!pump() && current == null) {
                // Nothing running and nothing immediately ready; wait for a due retry.
                long nextAt = DownloadQueue.earliestRetryAt(this);
                if (nextAt > 0 && foregroundShown) {
                    // A retry time already past gives a delay of 0; one 30 seconds away posts the
                    // pump 30,000 ms later. Removing callbacks first keeps at most one scheduled
                    // pump pending.
                    long delay = Math.max(0, nextAt - System.currentTimeMillis());
                    pumpHandler.removeCallbacks(pumpRunnable);
                    pumpHandler.postDelayed(pumpRunnable, delay);
                    showNotification(getString(R.string.downloading) + " — আবার চেষ্টা করা হবে");
                    // No transfer runs during the wait, so the wake and Wi-Fi locks are released.
                    // The next pump's runMergeJob acquires them again.
                    releaseWakeLock();
                    return;
                }
                pumpHandler.removeCallbacks(pumpRunnable);
                releaseWakeLock();
                // stopForeground(false) leaves the last notification, such as a failure message,
                // on screen after the service stops.
                try { stopForeground(false); } catch (Throwable ignored) {}
                stopSelf();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Created with the Looper of the thread that constructs the service, which is the main thread,
     * so delayed pumps run there and not on a worker.
     */
    private final Handler pumpHandler = new Handler();
    private final Runnable pumpRunnable = new Runnable() {
        public void run() { pumpAndMaybeStop(); }
    };

    /** Ask the video service to pump its queue. */
    private void pokeDirectService() {
        // The pump extra asks DownloadProgressService to run its own queue. It is started with
        // startForegroundService so it can start while this app is in the background.
        try {
            Intent i = new Intent(this, DownloadProgressService.class);
            i.putExtra("pump", true);
            startForegroundService(i);
        } catch (Throwable ignored) {}
    }

    /** Delete any leftover temp files for a specific output (used on cancel). */
    private void deleteMergeTempsFor(String outputName) {
        // Rebuilds the temp names from the output name exactly as runMergeJob does; for example, a
        // hash of 12345 gives v_12345.mp4 and a_12345.m4a. This lets a queued job that never ran
        // in this process still be cleaned. deleteTemps then removes the files of the last job
        // started here.
        if (outputName == null) return;
        try {
            File dir = tempDir();
            String v = "v_" + Math.abs(outputName.hashCode()) + ".mp4";
            String a = "a_" + Math.abs(outputName.hashCode()) + ".m4a";
            new File(dir, v).delete();
            new File(dir, v + ".parts").delete();
            new File(dir, a).delete();
            new File(dir, a + ".parts").delete();
            deleteTemps();
        } catch (Throwable ignored) {}
    }

    // ---- merge job (runs on its own worker thread) -------------------------

    // Size of the last saved output, reported as the final size in vd_progress.
    // 0 when unknown.
    private volatile long lastDoneBytes = 0L;

    /** Reset the per-job final-size record at the start of every job. */
    private void resetLastDoneBytes() { lastDoneBytes = 0L; }

    /** Expected video-stream duration for the output check. -1 or 0 = not gating. */
    private volatile long gateVideoDurUs = -1L;
    /** Expected audio-stream duration for the output check. -1 or 0 = not gating. */
    private volatile long gateAudioDurUs = -1L;

    /** Clear both expected stream durations. */
    private void clearOutputGate() { gateVideoDurUs = -1L; gateAudioDurUs = -1L; }

    /**
     * Capture the per-stream expected durations from the finished raw downloads;
     * the merged output is later checked against them.
     */
    private void armOutputGate(File video, File audio) {
        // Durations are read from the complete raw files. A missing file or missing duration gives
        // -1, which turns off that stream's check in validateWithExtractor.
        gateVideoDurUs = trackDurationUs(video, "video/");
        gateAudioDurUs = trackDurationUs(audio, "audio/");
    }

    /** Duration of the first track matching `mimePrefix`, or -1 if unreadable. */
    private long trackDurationUs(File f, String mimePrefix) {
        // Returns the first matching track's duration; if its KEY_DURATION is absent, the result
        // is -1. The extractor is released in finally on every path.
        if (f == null || !f.exists() || f.length() <= 0) return -1L;
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat mf = ex.getTrackFormat(i);
                String mime = mf.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    long dur = -1L;
                    try { dur = mf.getLong(MediaFormat.KEY_DURATION); } catch (Throwable ignored) {}
                    return dur;
                }
            }
            return -1L;
        } catch (Throwable t) {
            return -1L;
        } finally {
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /** Shared core of both validators: walks tracks + samples off an already-set-up extractor. */
    private boolean validateWithExtractor(MediaExtractor ex) {
        // Uses the first video and first audio track. It checks, in order, that a video track
        // exists, that the video duration is positive, that the armed durations reach 90%, and
        // that the first video sample reads non-empty. Any exception gives false.
        try {
            int videoTrack = -1;
            MediaFormat videoFmt = null;
            MediaFormat audioFmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/")) {
                    if (videoTrack < 0) { videoTrack = i; videoFmt = fmt; }
                } else if (mime.startsWith("audio/")) {
                    if (audioFmt == null) { audioFmt = fmt; }
                }
            }
            if (videoTrack < 0 || videoFmt == null) return false;

            // 1. video duration > 0.
            long videoDurUs = -1L;
            try { videoDurUs = videoFmt.getLong(MediaFormat.KEY_DURATION); } catch (Throwable ignored) {}
            if (videoDurUs <= 0) return false;

            // 2. gated track durations must reach at least 90% of the expected ones.
            if (gateVideoDurUs > 0 && videoDurUs * 10 < gateVideoDurUs * 9) return false; // < 90%
            if (gateAudioDurUs > 0) {
                if (audioFmt == null) return false; // gated audio expected but no audio track
                long aDur = -1L;
                try { aDur = audioFmt.getLong(MediaFormat.KEY_DURATION); } catch (Throwable ignored) {}
                // An audio track without a duration key leaves aDur at -1, which fails this check
                // whenever audio is armed.
                if (aDur * 10 < gateAudioDurUs * 9) return false; // < 90%
            }

            // 3. first video sample readable, trying larger buffers if it does not fit.
            ex.selectTrack(videoTrack);
            // readSampleData throws IllegalArgumentException when the sample is larger than the
            // buffer. The loop tries 1, 4 and then 16 MB and returns on the first read that does
            // not throw, so a first sample over 16 MB yields false.
            int[] sizes = { 1024 * 1024, 4 * 1024 * 1024, 16 * 1024 * 1024 };
            for (int cap : sizes) {
                try {
                    ByteBuffer buf = ByteBuffer.allocate(cap);
                    int size = ex.readSampleData(buf, 0);
                    // Empty reads (size<=0) count as invalid.
                    return size > 0;
                } catch (IllegalArgumentException e) {
                    // Buffer too small — try the next buffer size.
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Merged-output validity check, by file.
     * Null/missing/zero-byte/no-readable-tracks -> false.
     */
    private boolean validateMergedOutput(File f) {
        // A missing or zero-length file is rejected before an extractor is opened. The extractor
        // is released in finally.
        if (f == null || !f.exists() || f.length() <= 0) return false;
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            return validateWithExtractor(ex);
        } catch (Throwable t) {
            return false;
        } finally {
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /** Merged-output validity check, by URI (MediaStore pending entry). */
    private boolean validateMergedOutputUri(android.net.Uri uri) {
        // Variant for a pending MediaStore entry: the extractor reads the entry through the
        // ContentResolver using this service as Context, then applies the same checks.
        if (uri == null) return false;
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(this, uri, null);
            return validateWithExtractor(ex);
        } catch (Throwable t) {
            return false;
        } finally {
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * This is the worker-thread body of one job. It journals the job, downloads both streams on
     * two threads while a progressive mux pump may write output alongside, and polls every 500 ms
     * for progress. It then finalizes the pump output, falls back to mergeJob, retries once with
     * fresh URLs after a 403, or fails.
     */
    public void runMergeJob(final Job job, final String queueId) {
        resetLastDoneBytes();
        clearOutputGate();
        // A cancel or pause of an earlier job must not count this job as cancelled.
        FastDownloader.cancelled = false;
        ProgressiveMuxPump muxPump = null;
        try {
            // The locks are held for the whole download and merge; pumpAndMaybeStop releases them
            // once the queue empties or waits.
            acquireWakeLock();
            // Journal the job so a process death before completion is recoverable.
            try {
                // Writes the journal that onCreate and cancel read back. paused is reset to false
                // because this job is now running, so a restart will requeue it rather than pause
                // it.
                getSharedPreferences("vd_merge", MODE_PRIVATE).edit()
                        .putString("videoUrl", job.videoUrl)
                        .putString("audioUrl", job.audioUrl)
                        .putString("outputName", job.outputName)
                        .putInt("height", job.height)
                        .putString("videoId", job.videoId)
                        .putBoolean("recovered", job.recovered)
                        .putBoolean("paused", false)
                        .apply();
            } catch (Throwable ignored) {}

            showNotification(getString(R.string.downloading));
            // After a failure set Resume, this switches notification actions back to Pause for the
            // new job.
            notifResumeAction = false;

            // The host is used only in the crash-report context. It defaults to empty, and a null
            // host from Uri.getHost shows as "?".
            String host = "";
            try { host = Uri.parse(job.videoUrl).getHost(); } catch (Throwable ignored) {}
            try {
                CrashReporter.setContext("job", "merge • " + (host == null ? "?" : host)
                        + " • " + job.outputName + " • " + job.height + "p");
                CrashReporter.setContext("stage", "downloading");
            } catch (Throwable ignored) {}

            // "Download started" alert.
            postAlert(getString(R.string.download_started), job.outputName, ALERT_START_ID);

            // Drop any pipeEntryUri left over from a prior run before starting a
            // fresh download+mux cycle.
            try {
                SharedPreferences staleMp = getSharedPreferences("vd_merge", MODE_PRIVATE);
                String staleUri = staleMp.getString("pipeEntryUri", null);
                if (staleUri != null) {
                    try { getContentResolver().delete(android.net.Uri.parse(staleUri), null, null); } catch (Throwable ignored) {}
                    try { getSharedPreferences("vd_merge", MODE_PRIVATE).edit().remove("pipeEntryUri").apply(); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            // Video and audio download concurrently into temp files.
            final AtomicLong vDone = new AtomicLong(0);
            // These values are shared between the two download threads and this polling loop. They
            // hold per-stream done bytes, totals (-1 until known) and speeds. vErr and aErr keep
            // FastDownloader.lastError as each thread saw it right after its download returned.
            final AtomicLong aDone = new AtomicLong(0);
            final AtomicLong vTotal = new AtomicLong(-1);
            final AtomicLong aTotal = new AtomicLong(-1);
            final AtomicLong vSpeed = new AtomicLong(0);
            final AtomicLong aSpeed = new AtomicLong(0);
            final String[] vErr = new String[1];
            final String[] aErr = new String[1];
            final AtomicBoolean vOk = new AtomicBoolean(false);
            final AtomicBoolean aOk = new AtomicBoolean(false);
            final boolean[] audioGate = new boolean[1];

            File dir = null;
            File videoFile = null;
            File audioFile = null;
            Thread vt = null;
            Thread at = null;
            boolean lowTier = false;
            boolean started = false;
            try {
                dir = tempDir();
                if (!dir.exists()) { try { dir.mkdirs(); } catch (Throwable ignored) {} }

                // Preflight: fail early if free space is below the combined size of
                // both streams. Measurement failure never blocks the download.
                try {
                    long expectedVideo = GenericVideoExtractor.headContentLength(job.videoUrl);
                    long expectedAudio = GenericVideoExtractor.headContentLength(job.audioUrl);
                    if (expectedVideo > 0 && expectedAudio > 0) {
                        long needed = expectedVideo + expectedAudio;
                        long free = dir.getUsableSpace();
                        // Example: 300 MB of video plus 40 MB of audio needs 340 MB. With 320 MB
                        // free, the job fails with reason STORAGE and stage storage before any
                        // byte is fetched. Unknown lengths or a negative free value skip the
                        // check.
                        if (free >= 0 && free < needed) {
                            FastDownloader.lastError = "STORAGE";
                            try {
                                failCurrent(getString(R.string.notif_failed), queueId, job, "storage");
                                // failCurrent has already released the slot and pumped, so
                                // returning here ends this job's thread.
                                return;
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}

                // The names depend only on the output name's hash, so a re-run of the same output
                // reuses the same temp files and .parts sidecars. deleteMergeTempsFor rebuilds
                // them the same way.
                tempVideoName = "v_" + Math.abs(job.outputName.hashCode()) + ".mp4";
                tempAudioName = "a_" + Math.abs(job.outputName.hashCode()) + ".m4a";
                videoFile = new File(dir, tempVideoName);
                audioFile = new File(dir, tempAudioName);
                final File fvf = videoFile;
                final File faf = audioFile;

                // Each thread stores whether FastDownloader.download returned true; a download
                // that throws leaves its flag false, which later routes the job to failure.
                vt = new Thread(new Runnable() { public void run() {
                    try {
                        vOk.set(FastDownloader.download(job.videoUrl, fvf, new FastDownloader.Listener() {
                            @Override public void onProgress(long downloaded, long total, long spd) { vDone.set(downloaded); vTotal.set(total); vSpeed.set(spd); }
                        }));
                    } catch (Throwable ignored) {}
                    try { vErr[0] = FastDownloader.lastError; } catch (Throwable ignored) {}
                } });
                at = new Thread(new Runnable() { public void run() {
                    try {
                        aOk.set(FastDownloader.download(job.audioUrl, faf, new FastDownloader.Listener() {
                            @Override public void onProgress(long downloaded, long total, long spd) { aDone.set(downloaded); aTotal.set(total); aSpeed.set(spd); }
                        }));
                    } catch (Throwable ignored) {}
                    try { aErr[0] = FastDownloader.lastError; } catch (Throwable ignored) {}
                } });
                try { lowTier = DeviceCapability.get().tier == DeviceCapability.Tier.LOW; } catch (Throwable ignored) {}
                audioGate[0] = true;
                vt.start();
                at.start();

                // Progressive mux alongside the downloads, except for googlevideo video on low-tier devices.
                boolean skipPump = lowTier && job.videoUrl != null && job.videoUrl.contains("googlevideo.com");
                // On low-tier devices, when the video URL is on the checked streaming host, no
                // progressive pump is created. muxPump stays null, and the job goes straight to
                // mergeJob's full mux after the download.
                if (!skipPump) {
                    try {
                        boolean videoGoogle = job.videoUrl != null && job.videoUrl.contains("googlevideo.com");
                        boolean audioGoogle = job.audioUrl != null && job.audioUrl.contains("googlevideo.com");
                        // The pump gets both temp files, the output name, the folder and a
                        // per-stream flag for the checked host. A constructor or start failure
                        // leaves muxPump null, which sends the job to mergeJob.
                        muxPump = new ProgressiveMuxPump(this, videoFile, audioFile, job.outputName, dir,
                                videoGoogle, audioGoogle);
                        muxPump.start();
                    } catch (Throwable ignored) {
                        muxPump = null;
                    }
                }
                // started stays false if anything above threw. The polling loop is then skipped
                // and the job goes to the 403 check and failCurrent.
                started = true;
            } catch (Throwable t) { started = false; }

            if (started) {
                while (true) {
                    // The branch runs once both download threads have ended; until then the loop
                    // below reports progress and sleeps.
                    if (!vt.isAlive() && !at.isAlive() && (!lowTier || audioGate[0])) {
                        // The threads are already dead, so these joins return at once. They also
                        // make the plain-array writes to vErr and aErr visible to this thread.
                        vt.join();
                        at.join();
                        try {
                            // The video error is preferred when both are set. It is written back
                            // to the shared field, so the 403 check and failCurrent read this
                            // job's reason.
                            String err = vErr[0];
                            if (err == null) err = aErr[0];
                            if (err != null) FastDownloader.lastError = err;
                        } catch (Throwable ignored) {}

                        // Both raw streams must be fully downloaded before merging.
                        if (!vOk.get() || !aOk.get() || !videoFile.exists() || !audioFile.exists()
                                || videoFile.length() <= 0 || audioFile.length() <= 0) break;
                        // A known total that differs from the file length means the download is
                        // incomplete. For example, vTotal 50,000,000 with a 49,000,000-byte file
                        // leaves the loop and goes to the failure path.
                        if (vTotal.get() > 0 && videoFile.length() != vTotal.get()) break;
                        if (aTotal.get() > 0 && audioFile.length() != aTotal.get()) break;
                        // sidecarHasEntries returns true when a sidecar still lists any part
                        // index, and such a file counts as not fully downloaded, even if its
                        // length matches.
                        if (sidecarHasEntries(videoFile) || sidecarHasEntries(audioFile)) break;

                        // The gate is armed only now, so the durations come from complete files.
                        // If arming fails, the gate is cleared and validation runs without
                        // duration checks.
                        try { armOutputGate(videoFile, audioFile); } catch (Throwable ignored) { clearOutputGate(); }

                        // These statistics describe how the pump finished and are stored in
                        // vd_merge below. They stay at -1 or false when the pump is absent or
                        // fails.
                        int tailPct = -1;
                        boolean pumpOk = false;
                        boolean direct = false;
                        boolean pipelined = false;
                        long drainMs = -1L;
                        long finalizeMs = -1L;
                        // Pump path: tell the pump the download is done, then wait on a helper
                        // thread for awaitDrain using the two timeouts given. Meanwhile this
                        // thread reports merge progress, and afterwards the output is verified and
                        // finalized according to the pump's mode.
                        if (muxPump != null) {
                            try {
                                getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                                        .putString("stage", "merging").apply();
                            } catch (Throwable ignored) {}
                            try {
                                muxPump.setDownloadDone();
                                // This snapshot is taken at the moment the downloads finished; it
                                // is used below to measure how much raw data was still left to
                                // mux.
                                final long muxedAtDone = muxPump.getMuxedBytes();
                                final long drainStart = System.currentTimeMillis();
                                final boolean[] drainOk = new boolean[]{false};
                                final ProgressiveMuxPump drainPump = muxPump;
                                Thread drainThread = new Thread(new Runnable() { public void run() {
                                    try { drainOk[0] = drainPump.awaitDrain(600000L, 15000L); } catch (Throwable t) { drainOk[0] = false; }
                                } });
                                drainThread.start();
                                long rawTotal = videoFile.length() + audioFile.length();
                                while (drainThread.isAlive()) {
                                    try {
                                        long muxed = muxPump.getMuxedBytes();
                                        // The merge percent compares muxed bytes with the raw
                                        // total and is capped at 99 until finalizing. For example,
                                        // 150 MB muxed of 200 MB gives 75%; a raw total of 0 shows
                                        // 99.
                                        int pct = rawTotal <= 0 ? 99 : (int) Math.min(99L, muxed * 100L / rawTotal);
                                        showNotification(getString(R.string.merging) + " " + pct + "%", pct);
                                        SharedPreferences.Editor ed = getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                                                .putString("stage", "merging").putLong("downloaded", muxed);
                                        try { ed.putLong("total", rawTotal).apply(); } catch (Throwable ignored) {}
                                    } catch (Throwable ignored) {}
                                    // join(500) sets the 500 ms update pace and returns early as
                                    // soon as the drain finishes.
                                    try { drainThread.join(500L); } catch (Throwable ignored) {}
                                }
                                try { drainThread.join(); } catch (Throwable ignored) {}
                                drainMs = System.currentTimeMillis() - drainStart;
                                // The tail is the share of raw bytes not yet muxed when the
                                // downloads ended. A 100 MB raw total with 70 MB muxed at that
                                // moment gives a tail of 30%; the value is capped at 100 and
                                // floored at 0.
                                long tail = rawTotal - muxedAtDone;
                                if (tail < 0) tail = 0;
                                tailPct = rawTotal > 0 ? (int) Math.min(100L, tail * 100L / rawTotal) : 0;

                                boolean complete = drainOk[0];
                                if (complete) {
                                    // The size and sidecar checks are repeated after the drain, so
                                    // a file that changed during the wait cannot be published.
                                    boolean sizesOk = (vTotal.get() <= 0 || videoFile.length() == vTotal.get())
                                            && (aTotal.get() <= 0 || audioFile.length() == aTotal.get())
                                            && !sidecarHasEntries(videoFile) && !sidecarHasEntries(audioFile);
                                    // Muxed output must reach 90% of the known raw size. With
                                    // totals of 80 MB plus 20 MB, 85 MB muxed gives 850 < 900, so
                                    // the pump output is deleted and mergeJob runs a full mux.
                                    boolean muxedOk = !(vTotal.get() > 0 && aTotal.get() > 0
                                            && muxPump.getMuxedBytes() * 10L < (vTotal.get() + aTotal.get()) * 9L);
                                    if (!sizesOk || !muxedOk) {
                                        // Drained but incomplete: discard the pump's output.
                                        try { Uri pending = muxPump.getPendingEntry(); if (pending != null) getContentResolver().delete(pending, null, null); } catch (Throwable ignored) {}
                                        try { File tmp = muxPump.getTempOutput(); if (tmp != null) tmp.delete(); } catch (Throwable ignored) {}
                                        try { getSharedPreferences("vd_merge", MODE_PRIVATE).edit().remove("pipeEntryUri").apply(); } catch (Throwable ignored) {}
                                        complete = false;
                                    }
                                }
                                if (complete) {
                                    boolean finalizeFailed = false;
                                    try {
                                        direct = muxPump.isDirectMode();
                                        muxPump.isPipelined();
                                        boolean saveTemp;
                                        // There are three outcomes. Direct mode already wrote into
                                        // the pending MediaStore entry, which is validated and
                                        // published by clearing IS_PENDING. Pipelined mode is
                                        // finalized, validated through its temp file and
                                        // published. Otherwise, or if pipelined finalizing returns
                                        // false, the temp output is copied into MediaStore.
                                        if (muxPump.isDirectMode()) {
                                            // Direct mode wrote straight into the pending MediaStore entry.
                                            Uri pending = muxPump.getPendingEntry();
                                            // Below API level Q there is no pending flag, so this
                                            // branch neither validates nor publishes the entry.
                                            if (pending != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                // The thrown exception reaches the catch below,
                                                // which deletes the pending entry and temp output;
                                                // pumpOk then stays false, so mergeJob re-muxes from
                                                // the raw files.
                                                if (!validateMergedOutputUri(pending)) throw new Exception("MERGE:INVALID_OUTPUT");
                                                ContentValues done = new ContentValues();
                                                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                                getContentResolver().update(pending, done, null, null);
                                            }
                                            try { getSharedPreferences("vd_merge", MODE_PRIVATE).edit().remove("pipeEntryUri").apply(); } catch (Throwable ignored) {}
                                            saveTemp = false;
                                        } else if (muxPump.isPipelined()) {
                                            boolean finalized = false;
                                            try { finalized = muxPump.finalizePipelined(); } catch (Throwable ignored) {}
                                            if (finalized) {
                                                File tempOutput = muxPump.getTempOutput();
                                                if (tempOutput == null || !validateMergedOutput(tempOutput)) {
                                                    throw new Exception("MERGE:INVALID_OUTPUT");
                                                }
                                                // lastDoneBytes holds the published size, which
                                                // finishMergeTail writes as the final downloaded and
                                                // total values.
                                                try { lastDoneBytes = tempOutput.length(); } catch (Throwable ignored) {}
                                                Uri pending = muxPump.getPendingEntry();
                                                if (pending != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    ContentValues done = new ContentValues();
                                                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                                    getContentResolver().update(pending, done, null, null);
                                                }
                                                try { getSharedPreferences("vd_merge", MODE_PRIVATE).edit().remove("pipeEntryUri").apply(); } catch (Throwable ignored) {}
                                                try { File tmp = muxPump.getTempOutput(); if (tmp != null) tmp.delete(); } catch (Throwable ignored) {}
                                                pipelined = true;
                                                saveTemp = false;
                                            } else {
                                                // When finalizePipelined does not succeed, the
                                                // pump's copy target is abandoned, and the temp
                                                // output is copied into MediaStore by the ordinary
                                                // save path below.
                                                try { muxPump.abandonCopyTarget(); } catch (Throwable ignored) {}
                                                saveTemp = true;
                                            }
                                        } else {
                                            saveTemp = true;
                                        }
                                        if (saveTemp) {
                                            // The pump produced a complete temp file; copy it into MediaStore.
                                            File tempOutput = muxPump.getTempOutput();
                                            String finalName = muxPump.getFinalName();
                                            String finalMime = muxPump.getFinalMime();
                                            // A missing temp file, name or MIME type is thrown to
                                            // the catch below, which cleans up and falls back to
                                            // mergeJob.
                                            if (tempOutput == null || finalName == null || finalMime == null) {
                                                throw new Exception("pipe output missing");
                                            }
                                            try {
                                                getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                                                        .putString("stage", "saving").apply();
                                            } catch (Throwable ignored) {}
                                            try { CrashReporter.setContext("stage", "merging-and-saving"); } catch (Throwable ignored) {}
                                            try { lastDoneBytes = tempOutput.length(); } catch (Throwable ignored) {}
                                            saveViaMediaStoreProgress(tempOutput, finalName, finalMime, "Movies");
                                            try { tempOutput.delete(); } catch (Throwable ignored) {}
                                        }
                                    } catch (Throwable t) {
                                        // Any failure while finalizing deletes the pending entry,
                                        // the temp output and the journalled pipeEntryUri. pumpOk
                                        // becomes false, so mergeJob muxes again from the raw
                                        // files, which are still on disk.
                                        pipelined = false;
                                        finalizeFailed = true;
                                        try { Uri pending = muxPump.getPendingEntry(); if (pending != null) getContentResolver().delete(pending, null, null); } catch (Throwable ignored) {}
                                        try { File tmp = muxPump.getTempOutput(); if (tmp != null) tmp.delete(); } catch (Throwable ignored) {}
                                        try { getSharedPreferences("vd_merge", MODE_PRIVATE).edit().remove("pipeEntryUri").apply(); } catch (Throwable ignored) {}
                                    }
                                    pumpOk = !finalizeFailed;
                                }
                            } catch (Throwable t) {
                                // An error anywhere in the pump path gets the same cleanup. The
                                // statistics are reset so the recorded mode is fallback with no
                                // tail or drain figures.
                                try { Uri pending = muxPump.getPendingEntry(); if (pending != null) getContentResolver().delete(pending, null, null); } catch (Throwable ignored) {}
                                try { File tmp = muxPump.getTempOutput(); if (tmp != null) tmp.delete(); } catch (Throwable ignored) {}
                                try { getSharedPreferences("vd_merge", MODE_PRIVATE).edit().remove("pipeEntryUri").apply(); } catch (Throwable ignored) {}
                                tailPct = -1;
                                pumpOk = false;
                                direct = false;
                                pipelined = false;
                                drainMs = -1L;
                            }
                            if (!pumpOk) {
                                // cleanupPartial runs only when the pump's output was not used,
                                // leaving successful output untouched.
                                try { muxPump.cleanupPartial(); } catch (Throwable ignored) {}
                            }
                            try { finalizeMs = muxPump.getFinalizeMs(); } catch (Throwable ignored) {}
                        }

                        String mode;
                        // A null muxPump also leaves pumpOk false, so "fallback" covers both a
                        // missing pump and a failed one.
                        if (!pumpOk) mode = "fallback";
                        else if (direct) mode = "direct";
                        else if (pipelined) mode = "pipelined";
                        else mode = "temp";
                        try {
                            // The pump mode and timings are saved in vd_merge and set as crash
                            // context, recording which path produced or failed to produce the
                            // output.
                            SharedPreferences.Editor ed = getSharedPreferences("vd_merge", MODE_PRIVATE).edit();
                            ed.putString("pumpMode", mode);
                            if (tailPct >= 0) ed.putInt("pumpTailPct", tailPct);
                            if (drainMs >= 0) ed.putLong("pumpDrainMs", drainMs);
                            if (finalizeMs >= 0) ed.putLong("pumpFinalMs", finalizeMs);
                            ed.apply();
                        } catch (Throwable ignored) {}
                        try { CrashReporter.setContext("merge", mode); } catch (Throwable ignored) {}

                        // Pump output saved: done. Otherwise fall back to a full native mux.
                        if (pumpOk) {
                            // The pump's output is already saved, so success only cleans up temps,
                            // alerts and releases the queue slot.
                            finishMergeSuccess(job, queueId);
                        } else {
                            // mergeJob muxes the complete raw files with MediaMuxer. It ends in
                            // finishMergeTail or failCurrent, so this thread needs no further
                            // cleanup.
                            mergeJob(job, queueId);
                        }
                        return;
                    }

                    if (lowTier && !audioGate[0] && !vt.isAlive()) {
                        audioGate[0] = true;
                        if (vOk.get()) at.start();
                    }
                    long d = vDone.get() + aDone.get();
                    long tv = vTotal.get() > 0 ? vTotal.get() : 0;
                    long ta = aTotal.get() > 0 ? aTotal.get() : 0;
                    long tt = tv + ta;
                    // Against a known total, only the bytes of streams with a known total count,
                    // so the percentage cannot pass 100.
                    if (tt > 0) d = (tv > 0 ? vDone.get() : 0) + (ta > 0 ? aDone.get() : 0);
                    long spd = vSpeed.get() + aSpeed.get();
                    if (tt > 0) {
                        // Example: a known 80 MB video total with 40 MB done, and audio with an
                        // unknown total and 5 MB done, gives d of 40 MB and tt of 80 MB, so 50%.
                        // With no known totals, only bytes and speed are shown.
                        int pct = (int)(100 * d / tt);
                        showNotification(getString(R.string.downloading) + " " + pct + "% • " + preciseSize(d) + "/" + preciseSize(tt) + " • " + preciseSize(spd) + "/s", pct);
                    } else {
                        showNotification(getString(R.string.downloading) + " • " + preciseSize(d) + " • " + preciseSize(spd) + "/s");
                    }
                    try {
                        // Progress is written every cycle for UI readers, with the same keys the
                        // merge and save phases use later.
                        getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                                .putLong("downloaded", d).putLong("total", tt).putLong("speed", spd)
                                .putString("stage", "downloading").apply();
                    } catch (Throwable ignored) {}
                    // The 500 ms sleep sets the pace of both the notification and the preference
                    // updates during download.
                    try { Thread.sleep(500); } catch (Throwable e) { /* ignore */ }
                }
            }

            // A 403 on a googlevideo URL usually means the URL expired: re-extract
            // fresh URLs once and restart the job with them.
            String err = FastDownloader.lastError;
            // recovered limits this to once per job; it is saved with updateRecovered before
            // re-extraction, so a restarted job does not try again. A user cancel or pause never
            // triggers re-extraction.
            if (err != null && err.contains("403") && job.videoId != null && !job.videoId.isEmpty()
                    && job.videoUrl != null && job.videoUrl.contains("googlevideo.com")
                    && !job.recovered && !FastDownloader.cancelled) {
                boolean retryFresh = false;
                try {
                    job.recovered = true;
                    DownloadQueue.updateRecovered(this, queueId, true);
                    String[] fresh = StreamReextract.freshMergeUrls(job.videoId, job.height);
                    // A retry needs both fresh URLs and at least one that differs. Identical URLs
                    // would meet the same 403, so the job fails normally instead.
                    boolean changed = fresh != null && fresh[0] != null && fresh[1] != null
                            && (!fresh[0].equals(job.videoUrl) || !fresh[1].equals(job.audioUrl));
                    if (changed && !FastDownloader.cancelled) {
                        job.videoUrl = fresh[0];
                        job.audioUrl = fresh[1];
                        DownloadQueue.updateUrls(this, queueId, null, fresh[0], fresh[1]);
                        retryFresh = true;
                    }
                } catch (Throwable ignored) { retryFresh = false; }
                if (retryFresh) {
                    try {
                        // The journal is rewritten with the new URLs and recovered=true, so a
                        // restart after this point uses them and does not re-extract again.
                        getSharedPreferences("vd_merge", MODE_PRIVATE).edit()
                                .putString("videoUrl", job.videoUrl)
                                .putString("audioUrl", job.audioUrl)
                                .putString("outputName", job.outputName)
                                .putInt("height", job.height)
                                .putString("videoId", job.videoId)
                                .putBoolean("recovered", true)
                                .apply();
                    } catch (Throwable ignored) {}
                    // Clear out the 403'd temp/.parts files before re-running.
                    try { deleteTemps(); } catch (Throwable ignored) {}
                    try { new File(dir, tempVideoName + ".parts").delete(); } catch (Throwable ignored) {}
                    try { new File(dir, tempAudioName + ".parts").delete(); } catch (Throwable ignored) {}
                    if (muxPump != null) { try { muxPump.cleanupPartial(); } catch (Throwable ignored) {} }
                    // The recursive call runs the job again on this same thread with the queue
                    // slot still held and current unchanged. Since recovered is now true, a second
                    // 403 goes straight to failCurrent.
                    try { runMergeJob(job, queueId); } catch (Throwable ignored) {}
                    return;
                }
            }

            if (muxPump != null) { try { muxPump.cleanupPartial(); } catch (Throwable ignored) {} }
            // A download failure has stage download; failCurrent classifies the stored lastError
            // to choose between retry and permanent failure.
            failCurrent(getString(R.string.notif_failed), queueId, job, "download");
        } catch (Throwable e) {
            if (muxPump != null) { try { muxPump.cleanupPartial(); } catch (Throwable ignored) {} }
            if (FastDownloader.lastError == null) {
                try { FastDownloader.lastError = "MERGE:" + e.getClass().getSimpleName(); } catch (Throwable ignored) {}
            }
            failCurrent(getString(R.string.notif_failed), queueId, job, "merge");
        }
    }

    // Show a Resume action instead of Pause (set after a failure).
    private volatile boolean notifResumeAction = false;

    /** Ongoing notification without a progress bar. */
    private synchronized void showNotification(final String note) {
        // -1 means no progress bar: the notification shows text only.
        showNotification(note, -1);
    }

    /**
     * Builds the ongoing notification: a tap opens DownloadsActivity, the actions follow the pause
     * state, and a waiting count is appended. Every call also re-enters the foreground with
     * NOTIF_ID. It is synchronized because the worker thread and the main thread both call it.
     */
    private synchronized void showNotification(String note, final int pct) {
        Notification.Builder nb = null;
        try { nb = new Notification.Builder(this, CHANNEL); } catch (Throwable t) {}

        // Tap → Downloads screen.
        try {
            Intent openIntent = new Intent(this, DownloadsActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nb.setContentIntent(PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Throwable ignored) {}

        // Actions: pause/resume + cancel.
        try {
            Intent ctr = new Intent(this, MergeDownloadService.class);
            // Resume is offered while paused or after a failure, Pause otherwise. Request codes
            // 11, 12 and 13 differ because extras do not make PendingIntents distinct, and
            // FLAG_UPDATE_CURRENT would otherwise let one action overwrite another.
            if (FastDownloader.paused || notifResumeAction) {
                ctr.putExtra("control", "resume");
                nb.addAction(new Notification.Action.Builder(0, getString(R.string.notif_resume),
                        PendingIntent.getService(this, 12, ctr,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
            } else {
                ctr.putExtra("control", "pause");
                nb.addAction(new Notification.Action.Builder(0, getString(R.string.notif_pause),
                        PendingIntent.getService(this, 11, ctr,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
            }
            Intent cc = new Intent(this, MergeDownloadService.class);
            cc.putExtra("control", "cancel");
            nb.addAction(new Notification.Action.Builder(0, getString(R.string.notif_cancel),
                    PendingIntent.getService(this, 13, cc,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        } catch (Throwable ignored) {}

        // Waiting-queue badge.
        try {
            // When other records are waiting, their count from DownloadQueue.waitingCount is
            // inserted into the fixed text appended after the note.
            int w = DownloadQueue.waitingCount(this);
            if (w > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(note).append(" \u2022 \u0986\u09b0\u0993 ").append(w)
                        .append("\u099f\u09bf \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be\u09af\u09bc");
                note = sb.toString();
            }
        } catch (Throwable ignored) {}

        nb.setContentTitle("Snaply")
          .setContentText(note)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setOngoing(true);
        // A determinate bar from 0 to 100 is shown only when pct is 0 or more.
        if (pct >= 0) nb.setProgress(100, pct, false);
        Notification n = nb.build();
        // startForeground with the same id updates the notification and keeps the foreground
        // state; the notify call posts it as well.
        try { startForeground(NOTIF_ID, n); foregroundShown = true; } catch (Throwable ignored) {}
        notificationManager.notify(NOTIF_ID, n);
    }

    /** Single alert (fixed/complete style) — used for start + done alerts. */
    private void postAlert(String title, String output, int id) {
        // The high-importance channel is created on every call; recreating an existing channel
        // leaves the user's settings for it unchanged. Output names over 40 characters are
        // shortened, so a 55-character name shows its first 40 followed by an ellipsis.
        try {
            NotificationManager nm = notificationManager;
            NotificationChannel c = new NotificationChannel(
                    ALERT_CHANNEL, getString(R.string.notif_alert_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(c);
            Intent openIntent = new Intent(this, DownloadsActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Notification.Builder b = new Notification.Builder(this, ALERT_CHANNEL)
                    .setContentTitle("Snaply")
                    .setContentText(title + (output != null && !output.isEmpty()
                            ? " • " + (output.length() > 40 ? output.substring(0, 40) + "…" : output) : ""))
                    .setSmallIcon(id == ALERT_DONE_ID ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_sys_download)
                    .setContentIntent(PendingIntent.getActivity(this, 0, openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            nm.notify(id, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Common failure exit. Unless the job was cancelled or paused by the user, it records the
     * reason, stage and free space, then classifies the failure in the queue: permanent codes fail
     * the record, transient ones bump counters and either fail or schedule a retry. It then clears
     * current, releases the slot and pumps.
     */
    private void failCurrent(String msg, String queueId, Job job, String failStage) {
        // The next notification offers Resume instead of Pause, so the user can restart the failed
        // job from it.
        notifResumeAction = true;
        // User-cancelled / paused jobs must NOT surface the generic "failed" state.
        if (!FastDownloader.cancelled) {
            final String reason = FastDownloader.lastError != null ? FastDownloader.lastError : "UNKNOWN";
            long freeMb = -1;
            // Free space is stored in whole MB; for example, 1,610,612,736 bytes is stored as
            // 1536. It stays -1 if it cannot be read.
            try { freeMb = tempDir().getUsableSpace() / (1024 * 1024); } catch (Throwable ignored) {}
            try {
                getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                        .putString("stage", "failed")
                        .putString("failReason", reason)
                        .putLong("failFreeMB", freeMb)
                        .putString("failStage", failStage != null ? failStage : "download")
                        .apply();
            } catch (Throwable ignored) {}
            String tierName = "?";
            try { tierName = DeviceCapability.get().tierName(); } catch (Throwable ignored) {}
            try {
                getSharedPreferences("vd_last_failure", MODE_PRIVATE).edit()
                        .putString("stage", failStage != null ? failStage : "download")
                        .putString("reason", reason)
                        .putString("file", job != null && job.outputName != null ? job.outputName : "")
                        .putInt("height", job != null ? job.height : 0)
                        .putString("tier", tierName)
                        .putLong("freeMB", freeMb)
                        .putLong("at", System.currentTimeMillis())
                        .apply();
            } catch (Throwable ignored) {}
            try {
                CrashReporter.setContext("lastFailure",
                        (failStage != null ? failStage : "download") + " • " + reason);
            } catch (Throwable ignored) {}
            try {
                // Queue-level failure classification and 4xx counting.
                DownloadQueue.Rec r = DownloadQueue.byId(this, queueId);
                // Earlier 4xx failures and whether fresh URLs were already tried are passed to
                // classify, so these can affect whether the failure is treated as permanent.
                int fourXxCount = r != null ? r.fail4xxCount : 0;
                final String rawError = FastDownloader.lastError;
                DownloadQueue.Failure f = DownloadQueue.classify(rawError, false,
                        job != null && job.recovered, fourXxCount);
                if (f.permanent) {
                    DownloadQueue.markFailed(this, queueId, f.code);
                } else {
                    final String lastError = FastDownloader.lastError != null ? FastDownloader.lastError : "";
                    // Only 403 and 401 responses bump the record's 4xx counter used by later
                    // classifications.
                    boolean is4xx = lastError.contains("403") || lastError.contains("401");
                    if (is4xx) DownloadQueue.bump4xx(this, queueId);
                    // "MERGE:" failures (finalize/mux) and download failures have
                    // separate failure counters.
                    boolean finalizeFailure =
                            (failStage != null && failStage.startsWith("MERGE:")) ||
                            (rawError != null && rawError.startsWith("MERGE:"));
                    // A true result from noteFinalizeFailure or noteDownloadFailure fails the
                    // record. Otherwise the counter of the other kind is reset before the record
                    // is set to retry, so only consecutive failures of one kind add up.
                    if (finalizeFailure && DownloadQueue.noteFinalizeFailure(this, queueId)) {
                        DownloadQueue.markFailed(this, queueId, f.code);
                    } else if (!finalizeFailure && DownloadQueue.noteDownloadFailure(this, queueId)) {
                        DownloadQueue.markFailed(this, queueId, f.code);
                    } else {
                        if (!finalizeFailure) DownloadQueue.resetFinalizeFailures(this, queueId);
                        if (finalizeFailure) DownloadQueue.resetDownloadFailures(this, queueId);
                        DownloadQueue.markRetry(this, queueId, f.code);
                    }
                }
                // The stage is saved on the record whether it is now failed or waiting to retry.
                DownloadQueue.setFailStage(this, queueId, failStage != null ? failStage : "download");
            } catch (Throwable ignored) {}
            showNotification(msg);
            // Leaving the foreground with false keeps the failure notification on screen.
            try { stopForeground(false); } catch (Throwable ignored) {}
        }
        // Clears current only if it still refers to this job, so a late call cannot clear a job
        // that has already replaced it.
        if (current == job) { current = null; currentQueueId = null; }
        { DownloadQueue.release(queueId); }
        pokeDirectService();
        pumpAndMaybeStop();
    }

    /**
     * True if a `.parts` sidecar exists next to the temp file and lists at least
     * one numeric part index. The sidecar is plain-text comma-separated indices.
     */
    private static boolean sidecarHasEntries(File tempFile) {
        // Example: contents "3, 7," return true at 3, while " , ," or "abc" return false. A
        // missing sidecar or a read error counts as no entries.
        try {
            File sidecar = new File(tempFile.getAbsolutePath() + ".parts");
            if (!sidecar.exists()) return false;
            String s = new String(Files.readAllBytes(sidecar.toPath()), "UTF-8");
            for (String tok : s.split(",")) {
                tok = tok.trim();
                if (tok.isEmpty()) continue;
                try { Integer.parseInt(tok); return true; } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    /** Delete the per-job v_/a_ temp files and their sidecars. */
    private void deleteTemps() {
        // Deletes both temp files, their .parts sidecars and .parts.meta files, using the names of
        // the most recently started job; missing files are ignored.
        try {
            File dir = tempDir();
            if (tempVideoName != null) new File(dir, tempVideoName).delete();
            if (tempAudioName != null) new File(dir, tempAudioName).delete();
            // .parts sidecars + .parts.meta files.
            if (tempVideoName != null) new File(dir, tempVideoName + ".parts").delete();
            if (tempAudioName != null) new File(dir, tempAudioName + ".parts").delete();
            if (tempVideoName != null) new File(dir, tempVideoName + ".parts.meta").delete();
            if (tempAudioName != null) new File(dir, tempAudioName + ".parts.meta").delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Full native mux of the two temp files with MediaMuxer into a mux_ temp, which is validated
     * and then copied into MediaStore. An invalid mux fails the job with stage
     * MERGE:INVALID_OUTPUT. If no mux file is produced or saving it fails, video and audio are
     * saved as separate items.
     */
    private void mergeJob(final Job job, final String queueId) {
        File dir = tempDir();
        // The temp names come from runMergeJob earlier on this same thread, so this method must
        // only follow a download in that call.
        File vFile = new File(dir, tempVideoName);
        File aFile = new File(dir, tempAudioName);

        try { armOutputGate(vFile, aFile); } catch (Throwable ignored) { clearOutputGate(); }

        // Merge stage — distinct from "saving" so progress/notification reflect it.
        try {
            getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                    .putString("stage", "merging").apply();
        } catch (Throwable ignored) {}
        // A fixed 100 shows a full bar while muxing; writeTracksInterleaved reports byte progress
        // through vd_progress.
        showNotification(getString(R.string.merging), 100);

        // Native MediaMuxer merge. Mux into app-internal storage first; fall back
        // to the temp dir if there is not enough space.
        File muxTmpDir;
        try {
            muxTmpDir = new File(getFilesDir(), "vd_mux");
            // Example: a 200 MB video and 30 MB audio need 294 MB including the 64 MB headroom.
            // With less free internal space, muxTmpDir becomes null and the temp folder is used.
            long need = vFile.length() + aFile.length() + (64L * 1024 * 1024);
            if (!muxTmpDir.exists() && !muxTmpDir.mkdirs()) muxTmpDir = null;
            long free = 0; try { free = muxTmpDir != null ? muxTmpDir.getUsableSpace() : 0; } catch (Throwable ignored) {}
            if (muxTmpDir == null || free < need) muxTmpDir = null;
        } catch (Throwable ignored) { muxTmpDir = null; }
        // sweep stale mux temps
        try { File[] ds = { new File(getFilesDir(), "vd_mux"), dir };
            // Every file whose name starts with mux_ is removed from both folders, including
            // leftovers from the progressive pump, so no stale output is mistaken for this mux.
            for (File d : ds) { File[] fs = d.listFiles(); if (fs != null) for (File f : fs) if (f.getName().startsWith("mux_")) { try { f.delete(); } catch (Throwable ignored) {} } } } catch (Throwable ignored) {}
        File muxed = null;
        if (muxTmpDir != null) { try { muxed = muxToTemp(vFile, aFile, job.outputName, muxTmpDir); } catch (Throwable ignored) { muxed = null; } }
        // The temp folder is tried when internal space was short or the internal mux returned null
        // or threw.
        if (muxed == null) { try { muxed = muxToTemp(vFile, aFile, job.outputName, dir); } catch (Throwable ignored) {} } // fallback external
        if (muxed != null) {
            long expectedBytes = vFile.length() + aFile.length();
            // Example: expected bytes of 230 MB with a 200 MB muxed file gives 2000 < 2070, so the
            // job fails instead of saving a truncated merge.
            if (!validateMergedOutput(muxed) || (expectedBytes > 0 && muxed.length() * 10 < expectedBytes * 9)) {
                // Muxer emitted a bad/empty file — fail into the retry/escalation
                // ladder rather than marking a broken merge as done.
                failCurrent(getString(R.string.notif_failed), queueId, job, "MERGE:INVALID_OUTPUT"); return;
            }
            String outName = job.outputName;
            boolean saved = false;
            try {
                // Preserve WebM container if the muxer produced .webm (VP9+Opus direct).
                if (lastMuxWebm && outName.endsWith(".mp4")) {
                    outName = outName.substring(0, outName.length() - 4) + ".webm";
                }
                try {
                    getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                            .putString("stage", "saving").apply();
                } catch (Throwable ignored) {}
                try { CrashReporter.setContext("stage", "merging-and-saving"); } catch (Throwable ignored) {}
                saveViaMediaStoreProgress(muxed, outName, lastMuxWebm ? "video/webm" : "video/mp4", "Movies");
                saved = true;
            } catch (Throwable ignored) {}
            // lastDoneBytes is recorded only after a successful save, so finishMergeTail reports
            // the saved size.
            if (saved) try { lastDoneBytes = muxed.length(); } catch (Throwable ignored) {}
            // The mux temp is deleted whether or not the save worked; a failed save continues to
            // the separate-files path below.
            try { muxed.delete(); } catch (Throwable ignored) {}
            if (saved) {
                // Success cleanup + single complete alert.
                finishMergeSuccess(job, queueId);
                return;
            }
        }

        // Merge unavailable/failed — save separate files. Only when they cannot be saved either
        // is the job failed, and its downloads are kept for the retry.
        try {
            getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                    .putString("stage", "saving").apply();
        } catch (Throwable ignored) {}
        boolean savedApart = false;
        try {
            // Strips a trailing .mp4 or .webm, so clip.mp4 is saved as clip_videoonly.mp4 under
            // Movies and clip.m4a under Music.
            String base = job.outputName.replaceAll("\\.(mp4|webm)$", "");
            saveViaMediaStoreProgress(vFile, base + "_videoonly.mp4", "video/mp4", "Movies");
            saveViaMediaStoreProgress(aFile, base + ".m4a", "audio/mp4", "Music");
            savedApart = true;
        } catch (Throwable ignored) {}
        // On failure the raw downloads are not deleted, so a retry can use them.
        if (!savedApart) {
            FastDownloader.lastError = "SAVE";
            failCurrent(getString(R.string.notif_failed), queueId, job, "save");
            return;
        }
        deleteTemps();
        // The job is still finished as done through finishMergeTail, with a notification saying
        // the merge failed but the files were saved.
        showNotification(getString(R.string.merge_failed_saved));
        finishMergeTail(job, queueId);
    }

    /** Shared end-of-job state clearing + queue release + pump for both merge paths. */
    private void finishMergeTail(final Job job, final String queueId) {
        // Clears the journal, marks the record done, and writes the final values for UI readers.
        // downloaded and total become lastDoneBytes, for example 245,000,000 after a save. If that
        // is 0, the previous total is used, and downloaded keeps its previous value when no
        // positive size is known.
        try {
            getSharedPreferences("vd_merge", MODE_PRIVATE).edit().clear().apply();
        } catch (Throwable ignored) {}
        DownloadQueue.markDone(this, queueId);
        // Record final bytes/total/state for UI readers.
        try {
            SharedPreferences pr = getSharedPreferences("vd_progress", MODE_PRIVATE);
            long d = lastDoneBytes; lastDoneBytes = 0L;
            if (d <= 0) { d = pr.getLong("total", -1); }
            pr.edit().putString("stage", "done")
                .putLong("downloaded", d > 0 ? d : pr.getLong("downloaded", 0))
                .putLong("total", d).apply();
        } catch (Throwable ignored) {}
        // Leaving the foreground with false keeps the last notification, such as the
        // separate-files message, visible.
        try { stopForeground(false); } catch (Throwable ignored) {}
        if (current == job) { current = null; currentQueueId = null; }
        // The slot is released after current is cleared, so the pump below can claim the next
        // record right away.
        DownloadQueue.release(queueId);
        pokeDirectService();
        pumpAndMaybeStop();
    }

    /**
     * Shared success body for both merge paths: deleteTemps + single complete
     * alert + stopForeground(true) + finishMergeTail.
     */
    private void finishMergeSuccess(final Job job, final String queueId) {
        // Deletes the raw temps, posts the completion alert, and removes the ongoing notification
        // with stopForeground(true) before the shared tail runs.
        deleteTemps();
        postAlert(getString(R.string.notif_complete), job.outputName, ALERT_DONE_ID);
        try { stopForeground(true); } catch (Throwable ignored) {}
        finishMergeTail(job, queueId);
    }

    /** True when the last mux produced WebM (VP9 + Opus). */
    private boolean lastMuxWebm = false;

    /** Returns file in mergeDir on success, null on failure. */
    private File muxToTemp(File vFile, File aFile, String outName, File mergeDir) {
        // Opens one extractor per file and takes the first video and first audio track. It chooses
        // WebM only for VP9 video with Opus audio, MP4 otherwise, and writes mux_ plus the
        // absolute hash plus the extension into mergeDir. Returns null on any exception or empty
        // result; everything is released in finally.
        MediaExtractor vEx = new MediaExtractor();
        MediaExtractor aEx = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            vEx.setDataSource(vFile.getAbsolutePath());
            aEx.setDataSource(aFile.getAbsolutePath());
            int vIdx = selectTrack(vEx, "video/");
            int aIdx = selectTrack(aEx, "audio/");
            if (vIdx < 0 || aIdx < 0) return null;
            MediaFormat vFmt = vEx.getTrackFormat(vIdx);
            MediaFormat aFmt = aEx.getTrackFormat(aIdx);

            // Determine output container: WebM for VP9+Opus, MP4 otherwise.
            String vMime = vFmt.getString(MediaFormat.KEY_MIME);
            String aMime = aFmt.getString(MediaFormat.KEY_MIME);
            if (vMime == null || aMime == null) return null;
            boolean canWebm = vMime.contains("vp9") && aMime.contains("opus");
            // Set before muxing starts; mergeJob reads it only when this method returned a file,
            // so it always matches that file.
            lastMuxWebm = canWebm;
            int muxFormat = canWebm ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                    : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;

            if (!mergeDir.exists()) mergeDir.mkdirs();
            String ext = canWebm ? ".webm" : ".mp4";
            File merged = new File(mergeDir, "mux_" + Math.abs(outName.hashCode()) + ext);
            // Deletes an existing file of the same name, so MediaMuxer writes fresh output.
            if (merged.exists()) merged.delete();

            muxer = new MediaMuxer(merged.getAbsolutePath(), muxFormat);
            // Both tracks are added before start, since MediaMuxer accepts no new tracks after
            // starting.
            int muxVidIdx = muxer.addTrack(vFmt);
            int muxAudIdx = muxer.addTrack(aFmt);
            muxer.start();
            writeTracksInterleaved(muxer, vEx, muxVidIdx, aEx, muxAudIdx, vFile.length() + aFile.length());
            muxer.stop();
            return (merged.exists() && merged.length() > 0) ? merged : null;
        } catch (Throwable t) {
            return null;
        } finally {
            try { vEx.release(); } catch (Throwable ignored) {}
            try { aEx.release(); } catch (Throwable ignored) {}
            if (muxer != null) { try { muxer.release(); } catch (Throwable ignored) {} }
        }
    }

    /**
     * Selects and returns the first track whose MIME type starts with the prefix, or -1 when none
     * matches; the extractor then reads only that track.
     */
    private int selectTrack(MediaExtractor ex, String mimePrefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                ex.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Interleave video+audio samples by presentation time so the muxer doesn't
     * blow up memory buffering all samples of one track before the other.
     */
    private void writeTracksInterleaved(MediaMuxer muxer,
                                        MediaExtractor vEx, int vOut,
                                        MediaExtractor aEx, int aOut,
                                        long totalBytes) {
        // Writes whichever track's next sample is earlier, with video winning ties; a finished
        // track reports Long.MAX_VALUE so the other drains. Each track is shifted to start at 0:
        // video samples at 33,000 and 66,000 us are written as 0 and 33,000.
        ByteBuffer vBuf = ByteBuffer.allocate(4 * 1024 * 1024);
        ByteBuffer aBuf = ByteBuffer.allocate(4 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        long vFirst = -1, aFirst = -1;
        boolean vDone = false, aDone = false;
        long written = 0;
        long lastProgress = 0;

        while (!vDone || !aDone) {
            long vt = vDone ? Long.MAX_VALUE : vEx.getSampleTime();
            long at = aDone ? Long.MAX_VALUE : aEx.getSampleTime();

            if (vt <= at && !vDone) {
                // Adaptive buffer: grow and retry while the read fails, up to 32 MB.
                int size = vEx.readSampleData(vBuf, 0);
                // A negative size is retried with buffers doubled from 4 to 8, 16 and 32 MB. A
                // size still negative at 32 MB marks the track as finished.
                while (size < 0 && vBuf.capacity() < 32 * 1024 * 1024) {
                    vBuf = ByteBuffer.allocate(Math.min(32 * 1024 * 1024, vBuf.capacity() * 2));
                    size = vEx.readSampleData(vBuf, 0);
                }
                if (size < 0) { vDone = true; continue; }
                if (vFirst < 0) vFirst = vt;
                info.offset = 0;
                info.size = size;
                info.presentationTimeUs = Math.max(0, vt - vFirst);
                info.flags = vEx.getSampleFlags();
                muxer.writeSampleData(vOut, vBuf, info);
                vEx.advance();
                written += size;
            } else if (!aDone) {
                int size = aEx.readSampleData(aBuf, 0);
                while (size < 0 && aBuf.capacity() < 32 * 1024 * 1024) {
                    aBuf = ByteBuffer.allocate(Math.min(32 * 1024 * 1024, aBuf.capacity() * 2));
                    size = aEx.readSampleData(aBuf, 0);
                }
                if (size < 0) { aDone = true; continue; }
                if (aFirst < 0) aFirst = at;
                info.offset = 0;
                info.size = size;
                info.presentationTimeUs = Math.max(0, at - aFirst);
                info.flags = aEx.getSampleFlags();
                muxer.writeSampleData(aOut, aBuf, info);
                aEx.advance();
                written += size;
            }

            long now = System.currentTimeMillis();
            // Progress is written at most every 500 ms as bytes written against the combined raw
            // size.
            if (now - lastProgress > 500) {
                SharedPreferences.Editor ed = getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                        .putString("stage", "merging")
                        .putLong("downloaded", written);
                try { ed.putLong("total", totalBytes).apply(); } catch (Throwable ignored) {}
                lastProgress = now;
            }
        }
    }

    /** Save via MediaStore with real progress reporting + direct channel/stream paths. */
    private void saveViaMediaStoreProgress(File src, String name, String mime, String category) throws Exception {
        // Inserts a pending entry and copies into it with FileChannel. If that fails, it deletes
        // the entry, inserts a fresh one and copies with a stream, then clears IS_PENDING on API
        // level Q and above. It throws when an insert or the stream copy fails.
        long total = src.length();
        Uri uri = insertMediaStoreEntry(name, mime, category);
        if (uri == null) throw new Exception("MediaStore insert failed");

        // Prefer zero-copy FileChannel.transferTo, fall back to buffered stream copy.
        boolean ok = false;
        try { ok = copyViaChannel(src, uri, total); } catch (Throwable ignored) {}
        if (!ok) {
            try { getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
            uri = insertMediaStoreEntry(name, mime, category);
            if (uri == null) throw new Exception("MediaStore insert failed");
            // A failed stream copy leaves no hidden pending entry behind.
            try { copyViaStream(src, uri, total); } catch (Exception e) { try { getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {} throw e; }
        }

        // Clear pending flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
        }
    }

    private Uri insertMediaStoreEntry(String name, String mime, String category) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Files go under the category folder, for example Movies/VideoDownloader, and stay
            // hidden as pending until the copy finishes.
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, category + "/VideoDownloader");
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        // A MIME type starting with video selects the video collection; anything else, such as
        // audio/mp4, selects the audio collection.
        Uri collection = mime.startsWith("video")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return getContentResolver().insert(collection, v);
    }

    /**
     * Copies with transferTo in chunks of up to 32 MB. A zero transfer stops the loop, so the
     * result is true only if every byte arrived. Progress is written every 500 ms, and any
     * exception returns false so the caller switches to the stream copy.
     */
    private boolean copyViaChannel(File src, Uri uri, long total) {
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
             FileInputStream in = new FileInputStream(src)) {
            if (pfd == null) return false;
            try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                FileChannel inCh = in.getChannel();
                FileChannel outCh = out.getChannel();
                long size = inCh.size();
                long pos = 0, last = 0;
                while (pos < size) {
                    long n = Math.min(32L * 1024 * 1024, size - pos);
                    long tr = inCh.transferTo(pos, n, outCh);
                    if (tr <= 0) break;
                    pos += tr;
                    long now = System.currentTimeMillis();
                    if (now - last > 500) {
                        try {
                            SharedPreferences.Editor ed = getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                                    .putString("stage", "saving")
                                    .putLong("downloaded", pos);
                            try { ed.putLong("total", total).apply(); } catch (Throwable ignored) {}
                        } catch (Throwable ignored) {}
                        last = now;
                    }
                }
                return pos >= size;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Copies with a 256 KB buffer and writes saving progress at most every 500 ms with the same
     * keys as copyViaChannel. A null output stream throws.
     */
    private void copyViaStream(File src, Uri uri, long total) throws Exception {
        long[] written = new long[]{0};
        long[] last = new long[]{0};
        try (FileInputStream in = new FileInputStream(src);
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new Exception("MediaStore open failed");
            byte[] buf = new byte[256 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                written[0] += read;
                long now = System.currentTimeMillis();
                if (now - last[0] > 500) {
                    last[0] = now;
                    try {
                        getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                                .putString("stage", "saving")
                                .putLong("downloaded", written[0])
                                .putLong("total", total)
                                .apply();
                    } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Saves without progress reporting: it returns silently when the insert or the output stream
     * is null, and clears IS_PENDING on API level Q and above after the copy.
     */
    private void saveViaMediaStore(File src, String name, String mime, String category) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri collection = mime.startsWith("video")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, category + "/VideoDownloader");
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri uri = getContentResolver().insert(collection, v);
        if (uri == null) return;
        try (FileInputStream in = new FileInputStream(src);
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) return;
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any held wake and Wi-Fi lock when the service is destroyed, including after
        // stopSelf.
        releaseWakeLock();
        super.onDestroy();
    }
}
