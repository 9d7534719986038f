/*
 * Runs one direct download at a time as a foreground service, taking records from the shared
 * DownloadQueue, saving finished files through MediaStore and reporting progress in a notification
 * and the "vd_progress" preferences. A start command carries either a pause, resume or cancel
 * control, which is mirrored to MergeDownloadService unless it was already forwarded, or a new
 * job, which is enqueued. pump claims the direct record peekRunnable offers, sets current and
 * currentQueueId, and runs runJob on a new thread. Each job end clears them, releases the slot,
 * pokes MergeDownloadService and calls pumpAndMaybeStop. "vd_pending" mirrors the running job so
 * onCreate can restore it after a restart.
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
import android.os.Environment;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadProgressService extends Service {

    /**
     * CHANNEL carries the ongoing progress notification and ALERT_CHANNEL carries the start and
     * finish alerts. The two alert ids differ from each other and from NOTIF_ID, so a new alert
     * replaces only an older alert of the same kind.
     */
    private static final String CHANNEL = "vd_downloads";
    private static final String ALERT_CHANNEL = "vd_alerts";
    private static final int ALERT_START_ID = 1101;
    private static final int ALERT_DONE_ID = 1102;

    /**
     * Both startForeground and notificationManager.notify use this id, so each progress update
     * replaces the single foreground notification instead of stacking new ones.
     */
    private static final int NOTIF_ID = 1002;
    private NotificationManager notificationManager;
    /**
     * Set to true only after startForeground succeeds. pumpAndMaybeStop keeps the service alive
     * for a timed retry only while this is true.
     */
    private boolean foregroundShown = false;
    /**
     * A Handler built without a Looper binds to the thread that constructs the service, which is
     * the main thread. It is used only to run pumpRunnable at the time of the next queued retry.
     */
    private final Handler pumpHandler = new Handler();
    private final Runnable pumpRunnable = new Runnable() {
        @Override public void run() { pumpAndMaybeStop(); }
    };

    /**
     * An in-memory copy of one direct queue record. During runJobInner the url and recovered
     * fields change when a fresh URL is used, and savePending writes every field into "vd_pending"
     * after each such change.
     */
    static class Job {
        String url, fileName, folder, videoId, sourceUrl;
        boolean recovered, audioOnly;

        /**
         * With a private constructor, Jobs can only be created here, in onStartCommand and in
         * pump.
         */
        private Job() {}
    }

    // The one "direct" job this service is running, and its queue id.
    private volatile Job current;
    /**
     * runJobInner clears both fields on its worker thread, while onStartCommand, pump and
     * onTaskRemoved read them on the main thread; volatile makes those writes visible across
     * threads. A non-null current is what makes pump refuse to start a second job.
     */
    private volatile String currentQueueId;

    /**
     * Returning null makes this a started-only service: components can start it with intents but
     * cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Installs crash reporting, applies the locale, writes the report header and creates the
     * progress channel. It then enters the foreground and restores any direct job left in
     * "vd_pending" by an earlier process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try { CrashReporter.install(this); } catch (Throwable ignored) {}
        LocaleHelper.apply(this);
        DownloadReport.header(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(ch);
        // The channel is created just above, before this call, because the foreground notification
        // must be posted on an existing channel.
        foregroundNow();
        try {
            // A url and fileName still stored here mean a job was running or waiting when the old
            // process ended. If the queue has no direct record with that name, one is rebuilt from
            // the stored fields, with the folder defaulting to Movies, and then enqueued.
            SharedPreferences sp = getSharedPreferences("vd_pending", MODE_PRIVATE);
            String pu = sp.getString("url", null), pf = sp.getString("fileName", null);
            if (pu != null && pf != null) {
                DownloadQueue.Rec rec = DownloadQueue.byName(this, "direct", pf);
                if (rec == null) {
                    String folder = sp.getString("folder", null);
                    rec = DownloadQueue.directRec(pu, pf,
                            (folder != null && !folder.isEmpty()) ? folder : Environment.DIRECTORY_MOVIES,
                            sp.getString("videoId", null),
                            sp.getBoolean("audioOnly", false),
                            sp.getString("sourceUrl", null));
                    DownloadQueue.enqueue(this, rec);
                }
                // A stored paused flag keeps the record parked. Otherwise, a record still marked
                // "active" has no worker in this fresh instance, because current starts out null,
                // so it is moved back to the front of the queue for pump to pick up.
                if (sp.getBoolean("paused", false)) {
                    DownloadQueue.markPaused(this, rec.id);
                } else if ("active".equals(rec.status)) {
                    DownloadQueue.requeueFront(this, rec.id);
                }
            }
            // Any failure during restoration is swallowed, so onCreate still completes and the
            // service keeps its foreground state.
            pump();
        } catch (Throwable ignored) {}
    }

    /**
     * When the app's task is removed while a job runs, this takes the wake and Wi-Fi locks again
     * and reposts the progress notification. The running job therefore keeps both locks and its
     * foreground status.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (current != null) {
                acquireWakeLock();
                showNotification(getString(R.string.downloading));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Enters the foreground right away with a plain "downloading" notification,
     * before any other work of the service runs.
     */
    private void foregroundNow() {
        // If startForeground throws, the exception is ignored and foregroundShown keeps its
        // previous value.
        try {
            Notification.Builder b = new Notification.Builder(this, CHANNEL)
                    .setContentTitle("Snaply")
                    .setContentText(getString(R.string.downloading))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true);
            startForeground(NOTIF_ID, b.build());
            foregroundShown = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Dispatches on the "control" extra; an intent without a control is treated as a new job or as
     * a nudge to pump. Pause and cancel return START_NOT_STICKY. Resume and job intents return
     * START_REDELIVER_INTENT, so the system redelivers them if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Go foreground on every start, before anything else runs.
            foregroundNow();
            // A null intent comes from a restart with nothing to redeliver. Apart from the
            // foreground call above, nothing happens.
            if (intent == null) return START_REDELIVER_INTENT;
            String control = intent.getStringExtra("control");
            // forwardControl sets "forwarded" on the controls it sends out. A control that arrives
            // with the flag set is not forwarded again, so the same action does not bounce between
            // the services.
            boolean forwarded = intent.getBooleanExtra("forwarded", false);
            if ("pause".equals(control)) {
                if (!forwarded) forwardControl("pause");
                // wasPaused is cleared here so that runJobInner's paused branch is not taken by
                // this pause. The pause is also persisted, so onCreate parks the record if the
                // process is restarted.
                FastDownloader.paused = true;
                FastDownloader.wasPaused = false;
                getSharedPreferences("vd_pending", MODE_PRIVATE).edit().putBoolean("paused", true).apply();
                // With no running job, only a record in "waiting" or "retry" state that matches
                // the pending file name is parked. A record in any other state is left as it is.
                if (current == null) {
                    // Idle pause — park a waiting or retrying direct job if one exists.
                    try {
                        String fn = getSharedPreferences("vd_pending", MODE_PRIVATE).getString("fileName", null);
                        if (fn != null) {
                            DownloadQueue.Rec rec = DownloadQueue.byName(this, "direct", fn);
                            if (rec != null && ("retry".equals(rec.status) || "waiting".equals(rec.status)))
                                DownloadQueue.markPaused(this, rec.id);
                        }
                    } catch (Throwable ignored) {}
                } else {
                    // For a running job, the record is marked paused first, and then cancelled
                    // makes the engine stop. Because cancelled is true, runJobInner's failure path
                    // skips every failure count and mark. The record therefore stays paused, and
                    // no failed notice appears.
                    String qid = currentQueueId;
                    if (qid != null) {
                        try { DownloadQueue.markPaused(this, qid); } catch (Throwable ignored) {}
                        FastDownloader.cancelled = true;
                    }
                }
                // FastDownloader.paused is now true, so showNotification offers a Resume action in
                // place of Pause.
                showNotification(getString(R.string.downloading) + " — paused");
                // While a job is still stopping, current is non-null and pump returns at once.
                // When the service is idle, pump may start another runnable record.
                pump();
                return START_NOT_STICKY;
            }
            // Clears all three engine flags and the persisted pause. If the record is missing it
            // is rebuilt from "vd_pending", and a record that is not active is made runnable at
            // once through retryNow.
            if ("resume".equals(control)) {
                if (!forwarded) forwardControl("resume");
                FastDownloader.paused = false;
                FastDownloader.cancelled = false;
                FastDownloader.wasPaused = false;
                getSharedPreferences("vd_pending", MODE_PRIVATE).edit().putBoolean("paused", false).apply();
                try {
                    SharedPreferences sp = getSharedPreferences("vd_pending", MODE_PRIVATE);
                    String pf = sp.getString("fileName", null);
                    DownloadQueue.Rec rec = pf != null ? DownloadQueue.byName(this, "direct", pf) : null;
                    if (rec == null) {
                        String pu = sp.getString("url", null);
                        if (pu != null && pf != null) {
                            String folder = sp.getString("folder", null);
                            rec = DownloadQueue.directRec(pu, pf,
                                    (folder != null && !folder.isEmpty()) ? folder : Environment.DIRECTORY_MOVIES,
                                    sp.getString("videoId", null),
                                    sp.getBoolean("audioOnly", false),
                                    sp.getString("sourceUrl", null));
                            DownloadQueue.enqueue(this, rec);
                        }
                    }
                    // An "active" record is skipped so that a job already running is not
                    // disturbed. rec stays null when "vd_pending" has no url or file name, and
                    // then only pump runs.
                    if (rec != null && !"active".equals(rec.status)) DownloadQueue.retryNow(this, rec.id);
                } catch (Throwable ignored) {}
                pump();
                return START_REDELIVER_INTENT;
            }
            // Sets cancelled so a running engine stops. The record id comes from the running job,
            // or else from the record matching the pending file name.
            if ("cancel".equals(control)) {
                if (!forwarded) forwardControl("cancel");
                FastDownloader.cancelled = true;
                FastDownloader.paused = false;
                Job cur = current;
                String delId = null, fn;
                if (cur != null) {
                    delId = currentQueueId;
                    fn = cur.fileName;
                } else {
                    fn = getSharedPreferences("vd_pending", MODE_PRIVATE).getString("fileName", null);
                    if (fn != null) {
                        DownloadQueue.Rec rec = DownloadQueue.byName(this, "direct", fn);
                        if (rec != null) delId = rec.id;
                    }
                }
                // remove drops the record from the queue and release frees its slot. Both calls
                // are skipped when no record was found, but the temp files and preferences are
                // still cleared.
                if (delId != null) DownloadQueue.remove(this, delId);
                if (delId != null) DownloadQueue.release(delId);
                // deleteTempsFor builds names with the same hash rule as runJobInner, so it finds
                // that job's .tmp and .parts files.
                deleteTempsFor(fn);
                getSharedPreferences("vd_pending", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("vd_progress", MODE_PRIVATE).edit().clear().apply();
                // Passing true removes the notification. If a job is still stopping, current is
                // non-null and pumpAndMaybeStop neither starts a new job nor stops the service;
                // the worker's own cleanup later calls it again.
                try { stopForeground(true); } catch (Throwable ignored) {}
                pokeMergeService();
                pumpAndMaybeStop();
                return START_NOT_STICKY;
            }
            // An intent with neither a control nor a url only asks the service to run the queue,
            // or to stop if there is nothing to do.
            if (!intent.hasExtra("url")) {
                pumpAndMaybeStop();
                return START_REDELIVER_INTENT;
            }

            // This Job only collects and validates the extras. The queue record built from it is
            // what pump later runs, with a Job of its own.
            Job j = new Job();
            j.url      = intent.getStringExtra("url");
            j.fileName = intent.getStringExtra("fileName");
            j.folder   = intent.getStringExtra("folder");
            j.videoId  = intent.getStringExtra("videoId");
            j.audioOnly = intent.getBooleanExtra("audioOnly", false);
            j.sourceUrl = intent.getStringExtra("sourceUrl");
            // A missing or empty url or file name drops the request without enqueuing anything.
            if (j.url == null || j.url.isEmpty() || j.fileName == null || j.fileName.isEmpty()) return START_NOT_STICKY;
            if (j.folder == null || j.folder.isEmpty()) j.folder = Environment.DIRECTORY_MOVIES;
            DownloadQueue.Rec rq = DownloadQueue.directRec(j.url, j.fileName, j.folder, j.videoId, j.audioOnly,
                    j.sourceUrl);
            DownloadQueue.enqueue(this, rq);
            pumpAndMaybeStop();
            return START_REDELIVER_INTENT;
        } catch (Throwable t) {
            // Any unexpected exception in the dispatch ends with START_NOT_STICKY, so the system
            // does not redeliver an intent that failed once.
            return START_NOT_STICKY;
        }
    }

    /**
     * Both locks are created once and reused. They are not reference counted, so any number of
     * acquire calls is undone by a single release.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * The partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock keeps
     * the radio active during the transfer. Each lock has its own try block, so if one fails the
     * other is still taken.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoDownloader:download");
                wakeLock.setReferenceCounted(false);
            }
            // Acquiring only when the lock is not held avoids stacking acquisitions on repeated
            // calls, such as those from onTaskRemoved.
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (Throwable ignored) {}
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "VideoDownloader:download");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } catch (Throwable ignored) {}
    }

    /**
     * Only locks that are held are released. The objects stay in their fields so acquireWakeLock
     * can reuse them.
     */
    private void releaseWakeLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
    }

    /**
     * Returns true when a job is already running or has just been started. It returns false when
     * nothing is runnable, when the offered record belongs to MergeDownloadService, when the claim
     * fails, or when any step throws. pump is called from both the main thread and the job thread.
     */
    private boolean pump() {
        try {
            if (current != null) return true;
            // peekRunnable gets the current time so it can judge which records are due.
            DownloadQueue.Rec rec = DownloadQueue.peekRunnable(this, System.currentTimeMillis());
            if (rec == null) return false;
            // A non-direct record at this point is handed off by starting MergeDownloadService,
            // and this service reports that it has no direct work.
            if (!"direct".equals(rec.kind)) { pokeMergeService(); return false; }
            if (!DownloadQueue.tryAcquire(this, rec.id)) return false; // already claimed elsewhere
            Job j = new Job();
            j.url = rec.url;
            j.fileName = rec.fileName;
            j.folder = (rec.folder != null && !rec.folder.isEmpty()) ? rec.folder : Environment.DIRECTORY_MOVIES;
            j.videoId = rec.videoId;
            j.audioOnly = rec.audioOnly;
            j.sourceUrl = rec.sourceUrl;
            j.recovered = rec.recovered;
            // current is set before markActive and before the thread starts, so runJobInner's
            // current == j checks match this job and any pump call arriving meanwhile returns
            // early.
            current = j; currentQueueId = rec.id;
            DownloadQueue.markActive(this, rec.id);
            final Job job = j; final String qid = rec.id;
            // Each job runs on a new plain thread; runJob makes sure that the queue slot is
            // released even if the job throws.
            new Thread(() -> runJob(job, qid)).start();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called after every state change. It acts only when pump started nothing and no job is
     * running; then it either schedules a wake-up for the next timed retry or stops the service.
     */
    public void pumpAndMaybeStop() {
        try {
            if (!pump() && current == null) {
                // Direct queue idle: stay up only while the shared queue still has a timed retry
                // coming; otherwise stop and release the WakeLock.
                long nextAt = DownloadQueue.earliestRetryAt(this);
                // The service waits for a retry only while it is in the foreground. Without a
                // foreground notification it stops, even if a retry is pending.
                if (nextAt > 0 && foregroundShown) {
                    // Math.max clamps a retry time that has already passed to a delay of zero. For
                    // example, nextAt 30,000 ms ahead of now gives a 30-second delay, while nextAt
                    // 2,000 ms in the past gives 0, so the pump runs on the next loop pass.
                    long delay = Math.max(0, nextAt - System.currentTimeMillis());
                    // Removing pending callbacks first leaves at most one scheduled pump, so
                    // repeated calls replace the wake-up instead of adding to it.
                    pumpHandler.removeCallbacks(pumpRunnable);
                    pumpHandler.postDelayed(pumpRunnable, delay);
                    // A fixed escaped suffix is appended to the downloading label while the
                    // service waits for the retry time.
                    showNotification(getString(R.string.downloading)
                            + " \u2014 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09be \u09b9\u09ac\u09c7");
                    // No transfer runs during the wait, so both locks are released. runJobInner
                    // takes them again when the retried job starts.
                    releaseWakeLock();
                    return;
                }
                pumpHandler.removeCallbacks(pumpRunnable);
                releaseWakeLock();
                try { stopForeground(false); } catch (Throwable ignored) {}
                // stopForeground(false) keeps the last notification visible after the service
                // stops. A later start command recreates the service, and its onCreate restores
                // the job from "vd_pending".
                stopSelf();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Starts MergeDownloadService with a "pump" extra as a foreground-service start. This is
     * called whenever this service finishes with a record, or finds a non-direct record offered by
     * the queue.
     */
    private void pokeMergeService() {
        try {
            Intent i = new Intent(this, MergeDownloadService.class);
            i.putExtra("pump", true);
            startForegroundService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Deletes the temp file and its ".parts" sibling for a file name. For example, a name whose
     * hashCode is -12345 maps to dl_12345.tmp. A null name does nothing.
     */
    private void deleteTempsFor(String fileName) {
        if (fileName == null) return;
        try {
            // Math.abs(Integer.MIN_VALUE) is still negative, but runJobInner uses the same
            // expression, so both sides build the same name.
            File temp = new File(tempDir(), "dl_" + Math.abs(fileName.hashCode()) + ".tmp");
            temp.delete();
            new File(temp.getAbsolutePath() + ".parts").delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Writes the job into "vd_pending" and clears the paused flag there. It is called at the start
     * of a job and after each URL swap, so a restart or a resume rebuilds the record with the
     * latest URL.
     */
    private void savePending(Job j) {
        try {
            getSharedPreferences("vd_pending", MODE_PRIVATE).edit()
                    .putString("url", j.url).putString("fileName", j.fileName)
                    .putString("folder", j.folder).putString("videoId", j.videoId)
                    .putString("sourceUrl", j.sourceUrl)
                    .putBoolean("recovered", j.recovered)
                    .putBoolean("audioOnly", j.audioOnly)
                    .putBoolean("paused", false).apply();
        } catch (Throwable ignored) {}
    }

    private void clearPending() {
        try {
            getSharedPreferences("vd_pending", MODE_PRIVATE).edit().clear().apply();
            getSharedPreferences("vd_progress", MODE_PRIVATE).edit().clear().apply();
        } catch (Throwable ignored) {}
    }

    /**
     * HLS URLs go to HlsDownloader and all others go to FastDownloader. An HLS exception becomes
     * false with lastError set, because runJobInner classifies failures by lastError.
     */
    private boolean downloadWithEngine(String url, File dest, FastDownloader.Listener l) {
        // HLS playlists go through the manifest + segment downloader.
        if (HlsDownloader.isHlsUrl(url)) {
            try {
                return HlsDownloader.download(this, url, dest, l);
            } catch (Throwable t) {
                FastDownloader.lastError = "HLS failed: " + t.getClass().getSimpleName();
                return false;
            }
        }
        // An exception from FastDownloader.download reaches the caller, which treats it as a
        // failed download.
        return FastDownloader.download(url, dest, l);
    }

    /**
     * Wraps runJobInner so that an exception escaping it still ends the job the normal way.
     */
    private void runJob(Job j, String queueId) {
        try {
            runJobInner(j, queueId);
        } catch (Throwable t) {
            // An exception escaped runJobInner: log it and do the same queue cleanup
            // runJobInner would have done, so the worker slot is never left stranded.
            DownloadReport.log(this, "runJob-escaped ex=" + t.getClass().getName() + " file=" + j.fileName);
            try {
                DownloadQueue.Rec recEsc = DownloadQueue.byId(this, queueId);
                // The record is touched only while it is still "active" and the user has not
                // cancelled. A true result from noteDownloadFailure marks the record failed;
                // otherwise it is set to retry, with the code UNKNOWN in both cases.
                if (recEsc != null && "active".equals(recEsc.status) && !FastDownloader.cancelled) {
                    if (DownloadQueue.noteDownloadFailure(this, queueId))
                        DownloadQueue.markFailed(this, queueId, "UNKNOWN");
                    else DownloadQueue.markRetry(this, queueId, "UNKNOWN");
                }
            } catch (Throwable ignored) {}
            // current is cleared only if it is still this job, so a job started in the meantime is
            // not wiped.
            try { if (current == j) { current = null; currentQueueId = null; } } catch (Throwable ignored) {}
            try { DownloadQueue.release(queueId); } catch (Throwable ignored) {}
            try { pokeMergeService(); } catch (Throwable ignored) {}
            try { pumpAndMaybeStop(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Downloads into a hashed temp file, may retry once with a fresh URL, optionally extracts or
     * remuxes the audio, copies the result into MediaStore, and records done, paused, retry or
     * failed in the queue. Every path ends by releasing the slot and calling pumpAndMaybeStop.
     */
    private void runJobInner(Job j, String queueId) {
        // The locks are held for the whole job and released by pumpAndMaybeStop once the queue is
        // idle.
        acquireWakeLock();
        FastDownloader.paused = false;
        FastDownloader.wasPaused = false;
        // A cancel or pause of an earlier job must not count this job as cancelled.
        FastDownloader.cancelled = false;
        // When the job has no source URL, no video id and a URL without googlevideo.com, a source
        // URL derived from the file name is stored on the job and in the queue, so the re-extract
        // step below has something to work from.
        if ((j.sourceUrl == null || j.sourceUrl.isEmpty())
                && (j.videoId == null || j.videoId.isEmpty())
                && (j.url == null || !j.url.contains("googlevideo.com"))) {
            String derived = DownloadQueue.deriveSourceUrlFromFileName(j.fileName);
            if (derived != null) {
                j.sourceUrl = derived;
                try { DownloadQueue.updateSourceUrl(this, queueId, derived); } catch (Throwable ignored) {}
            }
        }
        // A missing record is logged with -1 for both failure counts.
        try {
            DownloadQueue.Rec rec = DownloadQueue.byId(this, queueId);
            DownloadReport.log(this, "attempt file=" + j.fileName
                    + " dlFail=" + (rec != null ? rec.downloadFailCount : -1)
                    + " finFail=" + (rec != null ? rec.finalizeFailCount : -1)
                    + " recovered=" + j.recovered
                    + " sourceUrl=" + (j.sourceUrl != null && !j.sourceUrl.isEmpty() ? DownloadReport.hostOf(j.sourceUrl) : "none")
                    + " urlHost=" + DownloadReport.hostOf(j.url)
                    + " cookies=" + DownloadReport.cookieCount(j.url));
        } catch (Throwable ignored) {}
        // The job is saved before any work starts, so a killed process can restore it in onCreate.
        savePending(j);
        // An unparsable URL or a null host shows as "?" in the crash context.
        String host = "";
        try { host = Uri.parse(j.url).getHost(); } catch (Throwable ignored) {}
        try {
            CrashReporter.setContext("job",
                    "direct • " + (host == null ? "?" : host) + " • " + j.fileName
                            + (j.audioOnly ? " • audio-only" : ""));
            CrashReporter.setContext("stage", "downloading");
        } catch (Throwable ignored) {}

        showNotification(getString(R.string.downloading));

        // Cleared at the start so the notification offers Pause during the download. Failure paths
        // set it back to true so the notification offers Resume.
        notifResumeAction = false;
        postAlert(getString(R.string.download_started), j.fileName, ALERT_START_ID);

        // mkdirs is needed here because tempDir only builds the path. The dest name matches
        // deleteTempsFor, so a cancel can find this file.
        File dir = tempDir();
        if (!dir.exists()) dir.mkdirs();
        File dest = new File(dir, "dl_" + Math.abs(j.fileName.hashCode()) + ".tmp");

        // Progress → notification + shared prefs for the app UI.
        final AtomicLong lastTotal = new AtomicLong(-1);
        // Called with the downloaded bytes, the total and the speed. When the total is known the
        // percentage is d * 100 / t in long arithmetic: d = 5 MB and t = 20 MB gives 25%. A total
        // of 0 or less shows only the bytes and speed, with no bar.
        FastDownloader.Listener listener = (d, t, speed) -> {
            boolean unknown = t <= 0;
            if (t > 0) lastTotal.set(t);
            String line = unknown
                    ? getString(R.string.downloading) + " • " + preciseSize(d) + " • " + preciseSize(speed) + "/s"
                    : getString(R.string.downloading) + " " + (int)(d * 100 / t) + "% • " + preciseSize(d) + "/" + preciseSize(t) + " • " + preciseSize(speed) + "/s";
            // The notification updates on every callback. The preference writes below are
            // throttled to at most one per 500 ms.
            showNotification(line, unknown ? -1 : (int)(d * 100 / t));
            try {
                long now = System.currentTimeMillis();
                if (now - lastProgressWrite > 500) {
                    lastProgressWrite = now;
                    getSharedPreferences("vd_progress", MODE_PRIVATE).edit()
                            .putLong("downloaded", d).putLong("total", t)
                            .putLong("speed", speed).putString("stage", "downloading").apply();
                }
            } catch (Throwable ignored) {}
        };
        // Resets the progress preferences before the engine starts and removes the failure reason
        // and stage left by an earlier failure.
        try { getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putLong("downloaded", 0).putLong("total", -1).putLong("speed", 0).putString("stage","downloading").remove("failReason").remove("failStage").apply(); } catch (Throwable ignored) {}

        boolean ok;
        // Any exception from the engine is caught here and counts as a failed download.
        try { ok = downloadWithEngine(j.url, dest, listener); } catch (Throwable t) { ok = false; }
        DownloadReport.log(this, "download#1 result=" + ok + " lastError=" + FastDownloader.lastError
                + " bytes=" + FastDownloader.lastTransferredBytes
                + (FastDownloader.lastRescueInfo != null ? (" rescue=" + FastDownloader.lastRescueInfo) : ""));

        // When the engine reports that it stopped for a pause, the record is parked and the slot
        // is freed without counting a failure. The notification stays visible because
        // stopForeground receives false.
        if (FastDownloader.wasPaused) {
            FastDownloader.wasPaused = false;
            getSharedPreferences("vd_pending", MODE_PRIVATE).edit().putBoolean("paused", true).apply();
            DownloadQueue.markPaused(this, queueId);
            try { stopForeground(false); } catch (Throwable ignored) {}
            if (current == j) { current = null; currentQueueId = null; }
            DownloadQueue.release(queueId);
            pokeMergeService(); pumpAndMaybeStop();
            return;
        }

        // First recovery: a 403 on a googlevideo.com URL for a job with a video id, not yet
        // recovered and not cancelled, asks StreamReextract for a fresh stream. Music jobs request
        // an audio URL; others request a video URL at the height taken from the file name, or 0.
        if (!ok) {
            String err = FastDownloader.lastError;
            if (err != null && err.contains("403")
                    && j.videoId != null && !j.videoId.isEmpty()
                    && j.url != null && j.url.contains("googlevideo.com")
                    && !j.recovered && !FastDownloader.cancelled) {
                // recovered is set and persisted before the extraction, so this recovery is
                // attempted at most once per record even when the extraction fails.
                j.recovered = true;
                DownloadQueue.updateRecovered(this, queueId, true);
                String fresh = null;
                try {
                    if (Environment.DIRECTORY_MUSIC.equals(j.folder)) {
                        fresh = StreamReextract.freshAudioUrl(j.videoId);
                    } else {
                        fresh = StreamReextract.freshVideoUrl(j.videoId, heightFromFileName(j.fileName));
                    }
                } catch (Throwable ignored) {}
                // A fresh URL equal to the old one is not retried.
                if (fresh != null && !fresh.equals(j.url) && !FastDownloader.cancelled) {
                    // Deletes the partial temp file and its ".parts" file so that nothing from the
                    // old URL remains next to dest before the new download.
                    try { dest.delete(); } catch (Throwable ignored) {}
                    try { new File(dest.getAbsolutePath() + ".parts").delete(); } catch (Throwable ignored) {}
                    j.url = fresh;
                    DownloadQueue.updateUrls(this, queueId, fresh, null, null);
                    savePending(j);
                    try { getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putLong("downloaded", 0).putLong("total",-1).putString("stage","downloading").apply(); } catch (Throwable ignored) {}
                    try { ok = FastDownloader.download(j.url, dest, listener); } catch (Throwable t) { ok = false; }
                    DownloadReport.log(this, "download#2-googlevideo-retry result=" + ok + " lastError=" + FastDownloader.lastError
                            + " bytes=" + FastDownloader.lastTransferredBytes
                            + (FastDownloader.lastRescueInfo != null ? (" rescue=" + FastDownloader.lastRescueInfo) : ""));
                }
            }
        }

        if (!ok) {
            DownloadReport.log(this, "recovery-gate zeroByte=" + (FastDownloader.lastTransferredBytes == 0)
                    + " cancelled=" + FastDownloader.cancelled + " recovered=" + j.recovered
                    + " sourceUrl=" + (j.sourceUrl != null && !j.sourceUrl.isEmpty() ? DownloadReport.hostOf(j.sourceUrl) : "none"));
        }

        // Last resort when nothing was transferred: re-extract a fresh URL from the
        // source page and try the download once more.
        if (!ok && !FastDownloader.cancelled && !j.recovered
                && j.sourceUrl != null && !j.sourceUrl.isEmpty()
                && FastDownloader.lastTransferredBytes == 0) {
            // reextractDiag is cleared first, so the log line below describes this attempt only.
            // The gate requires zero transferred bytes, and !recovered rules out a second recovery
            // after the first one.
            reextractDiag = null;
            String fresh = null;
            try { fresh = reextractGenericUrl(j.sourceUrl, j.fileName); } catch (Throwable ignored) {}
            DownloadReport.log(this, "recovery reextract=" + (reextractDiag != null ? reextractDiag : "unknown")
                    + " freshUrl=" + (fresh != null ? DownloadReport.hostOf(fresh) : "null"));
            if (fresh != null && !FastDownloader.cancelled) {
                j.recovered = true;
                DownloadQueue.updateRecovered(this, queueId, true);
                try { dest.delete(); } catch (Throwable ignored) {}
                try { new File(dest.getAbsolutePath() + ".parts").delete(); } catch (Throwable ignored) {}
                j.url = fresh;
                DownloadQueue.updateUrls(this, queueId, fresh, null, null);
                savePending(j);
                try { getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putLong("downloaded", 0).putLong("total", -1).putString("stage", "downloading").apply(); } catch (Throwable ignored) {}
                // If the engine throws, ok stays false.
                ok = false;
                DownloadReport.log(this, "recovery retry freshHost=" + DownloadReport.hostOf(j.url) + " cookies=" + DownloadReport.cookieCount(j.url));
                try { ok = downloadWithEngine(j.url, dest, listener); } catch (Throwable ignored) {}
                DownloadReport.log(this, "download#3-recovery-retry result=" + ok + " lastError=" + FastDownloader.lastError
                        + " bytes=" + FastDownloader.lastTransferredBytes
                        + (FastDownloader.lastRescueInfo != null ? (" rescue=" + FastDownloader.lastRescueInfo) : ""));
            }
        }

        File toSave = dest;
        boolean saveFailedHere = false;
        // For audio-only jobs, the first audio track is copied into ".audio.tmp" and that file is
        // saved. A failure counts as a save-stage failure and therefore uses the save retry
        // budget.
        if (ok && j.audioOnly) {
            try { getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putString("stage","saving").apply(); } catch (Throwable ignored) {}
            File audioTmp = new File(dir, "dl_" + Math.abs(j.fileName.hashCode()) + ".audio.tmp");
            if (extractAudioTrack(dest, audioTmp)) { toSave = audioTmp; }
            else {
                try { audioTmp.delete(); } catch (Throwable ignored) {}
                ok = false;
                saveFailedHere = true;
            }
        }

        // Save to MediaStore; a failure here is retried as a save-stage failure.
        String saveName = j.fileName;
        // Saving requires a successful download and a non-empty file. An empty file goes to the
        // else branch as a failure.
        if (ok && toSave.exists() && toSave.length() > 0L) {
            boolean isMusic = Environment.DIRECTORY_MUSIC.equals(j.folder);
            boolean isPictures = Environment.DIRECTORY_PICTURES.equals(j.folder);
            try {
                try {
                    getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putString("stage", "saving").apply();
                } catch (Throwable ignored) {}
                try { CrashReporter.setContext("stage", "saving-to-gallery"); } catch (Throwable ignored) {}
                // webm audio saved to Music is repackaged as a real .ogg (Opus stream copy, API 29+).
                if (!j.audioOnly && isMusic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && j.fileName != null
                        && j.fileName.toLowerCase().endsWith(".webm")) {
                    // This step applies only to non-audio-only jobs saved to Music on API 29 or
                    // later whose name ends in ".webm". The remux gets up to three attempts, and
                    // any throw, including the one below, is handled by the catch as a save
                    // failure.
                    File ogg = new File(dir, "dl_" + Math.abs(j.fileName.hashCode()) + ".ogg.tmp");
                    boolean oggOk = false;
                    // Up to 3 attempts, 400 ms apart; cancellation stops the retries.
                    final int OGG_ATTEMPTS = 3;
                    for (int attempt = 1; attempt <= OGG_ATTEMPTS && !oggOk; attempt++) {
                        if (attempt > 1) {
                            if (FastDownloader.cancelled) break;
                            try { Thread.sleep(400L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                            if (FastDownloader.cancelled) break;
                        }
                        oggOk = remuxAudioToOgg(toSave, ogg, attempt);
                    }
                    if (!oggOk) {
                        try { ogg.delete(); } catch (Throwable ignored) {}
                        throw new Exception("ogg remux failed");
                    }
                    toSave = ogg;
                    // Replaces the five-character ".webm" suffix: "song.webm" becomes "song.ogg".
                    saveName = j.fileName.substring(0, j.fileName.length() - 5) + ".ogg";
                }
                // Music and Pictures folders map to their top-level names. Any other folder value,
                // such as Movies or Download, is saved under Movies.
                saveViaMediaStore(toSave, saveName, mimeFor(saveName, isMusic),
                        isMusic ? "Music" : (isPictures ? "Pictures" : "Movies"));
                // The done alert is posted and the foreground notification removed before the
                // queue marks the record done.
                postAlert(getString(R.string.notif_complete), saveName, ALERT_DONE_ID);
                try { stopForeground(true); } catch (Throwable ignored) {}
            } catch (Throwable e) {
                // Any save error ends here. The notification switches to Resume with a failed
                // notice, and the failure is classified as a save-stage failure below.
                DownloadReport.log(this, "save-failed ex=" + e.getClass().getName() + " msg=" + e.getMessage() + " mime=" + mimeFor(saveName, Environment.DIRECTORY_MUSIC.equals(j.folder)) + " folder=" + j.folder + " file=" + saveName);
                notifResumeAction = true;
                showNotification(getString(R.string.notif_failed));
                saveFailedHere = true;
                ok = false;
            }
        } else {
            // A paused or cancelled job gets no failed notice.
            if (!FastDownloader.cancelled) { notifResumeAction = true; showNotification(getString(R.string.notif_failed)); }
            // This also covers a cancelled or paused job and a missing or empty temp file.
            ok = false;
        }

        // Deletes an intermediate audio or ogg file. dest itself is deleted only on success and is
        // kept after a failure.
        if (toSave != dest) { try { toSave.delete(); } catch (Throwable ignored) {} }

        // On success the pending mirror is cleared so onCreate does not restore the job.
        if (ok) {
            try { getSharedPreferences("vd_pending", MODE_PRIVATE).edit().clear().apply(); } catch (Throwable ignored) {}
            DownloadQueue.markDone(this, queueId);
            DownloadReport.log(this, "outcome=done file=" + j.fileName);
            try {
                SharedPreferences progress = getSharedPreferences("vd_progress", MODE_PRIVATE);
                // If the total was never known, for example -1, the last downloaded count is kept;
                // otherwise downloaded is set to the total so the app sees 100%.
                long total = progress.getLong("total", -1);
                progress.edit().putString("stage", "done")
                    .putLong("downloaded", total > 0 ? total : progress.getLong("downloaded", 0))
                    .putLong("total", total).apply();
            } catch (Throwable ignored) {}
            // The downloaded file and its segment-resume file are both deleted only after the
            // record is marked done.
            try { dest.delete(); } catch (Throwable ignored) {}
            // Remove the leftover segment-resume file as well.
            try { new File(dest.getAbsolutePath() + ".parts").delete(); } catch (Throwable ignored) {}
        } else {
            // Failures are recorded only when the job was not cancelled. Cancel and pause leave
            // the queue state to their control handlers.
            long freeMB = -1;
            if (!FastDownloader.cancelled) {
                String reason;
                // The reason is "SAVE" for save-stage failures, and otherwise the engine's
                // lastError, or "UNKNOWN" when that is null.
                if (saveFailedHere) {
                    reason = "SAVE";
                } else {
                    reason = null;
                    try {
                        if (FastDownloader.lastError != null) reason = FastDownloader.lastError;
                        else reason = "UNKNOWN";
                    } catch (Throwable ignored) {}
                }
                // The stage is "save" for save failures, "storage" only when lastError is exactly
                // "STORAGE", and "download" otherwise.
                String fstage;
                if (saveFailedHere) fstage = "save";
                else if ("STORAGE".equals(FastDownloader.lastError)) fstage = "storage";
                else fstage = "download";
                // Free space in MiB by integer division: 5,368,709,120 bytes / 1,048,576 = 5120.
                // The value stays -1 if the query throws.
                try { freeMB = tempDir().getUsableSpace() / (1024 * 1024); } catch (Throwable ignored) {}
                getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putString("stage", "failed").putString("failReason", reason).putLong("failFreeMB", freeMB).putString("failStage", fstage).apply();
                // Keep the latest failure (file, stage, reason, free space) for diagnostic reports.
                String tier = "?";
                try { tier = DeviceCapability.get().tierName(); } catch (Throwable ignored) {}
                // Each failure overwrites the previous entry, so only the latest failure is kept.
                // The height is 0 when the file name has no "_<n>p." part.
                getSharedPreferences("vd_last_failure", MODE_PRIVATE).edit()
                        .putString("stage", fstage)
                        .putString("reason", reason)
                        .putString("file", j != null && j.fileName != null ? j.fileName : "")
                        .putInt("height", j != null ? heightFromFileName(j.fileName) : 0)
                        .putString("tier", tier).putLong("freeMB", freeMB).putLong("at", System.currentTimeMillis()).apply();
                try { CrashReporter.setContext("lastFailure", fstage + " • " + reason); } catch (Throwable ignored) {}
                try {
                    // Classify: permanent code vs transient → retry (with backoff) vs terminal.
                    DownloadQueue.Rec rec = DownloadQueue.byId(this, queueId);
                    // The 4xx count passed to classify comes from the record before this failure
                    // is counted.
                    DownloadQueue.Failure failure = DownloadQueue.classify(FastDownloader.lastError, saveFailedHere,
                            j.recovered, rec != null ? rec.fail4xxCount : 0);
                    DownloadReport.log(this, "classify code=" + failure.code + " permanent=" + failure.permanent + " stage=" + (saveFailedHere ? "save" : ("STORAGE".equals(FastDownloader.lastError) ? "storage" : "download")) + " lastError=" + FastDownloader.lastError);
                    // Legacy tiktok_* items have nothing to re-extract from: a download failure
                    // that isn't about storage is treated as an expired link.
                    boolean legacyTiktokExpiredFailure = !saveFailedHere
                            && (j.sourceUrl == null || j.sourceUrl.isEmpty())
                            && (j.videoId == null || j.videoId.isEmpty())
                            && j.url != null && !j.url.contains("googlevideo.com")
                            && j.fileName != null && j.fileName.startsWith("tiktok_")
                            && !"STORAGE".equals(FastDownloader.lastError)
                            && (FastDownloader.lastError == null
                                || (!FastDownloader.lastError.contains("No space left")
                                        && !FastDownloader.lastError.contains("ENOSPC")));
                    // The order is: a permanent failure is marked failed with its code; then the
                    // legacy prefix rule marks the record EXPIRED; every other failure is counted
                    // against the budget of its stage.
                    if (failure.permanent) {
                        DownloadQueue.markFailed(this, queueId, failure.code);
                        DownloadReport.log(this, "outcome=failed-permanent reason=" + failure.code);
                    }
                    else if (legacyTiktokExpiredFailure) {
                        DownloadQueue.markFailed(this, queueId, "EXPIRED");
                        DownloadReport.log(this, "outcome=failed-legacy-expired reason=EXPIRED");
                    }
                    else {
                        // 401/403 responses are counted for the classifier.
                        String lastErr = FastDownloader.lastError != null ? FastDownloader.lastError : "";
                        // Any lastError containing 401 or 403 raises the record's 4xx count, which
                        // is fed to classify on the next failure.
                        if (lastErr.contains("403") || lastErr.contains("401")) {
                            DownloadQueue.bump4xx(this, queueId);
                        }
                        // Save and download failures each have their own retry budget.
                        if (saveFailedHere && DownloadQueue.noteFinalizeFailure(this, queueId)) {
                            DownloadQueue.markFailed(this, queueId, failure.code);
                            DownloadReport.log(this, "outcome=failed-finalize-budget reason=" + failure.code);
                        } else if (!saveFailedHere && DownloadQueue.noteDownloadFailure(this, queueId)) {
                            DownloadQueue.markFailed(this, queueId, failure.code);
                            DownloadReport.log(this, "outcome=failed-download-budget reason=" + failure.code);
                        } else {
                            // On retry, the counter of the stage that did not fail this time is
                            // reset. A save failure, for example, resets the download failure
                            // count before markRetry.
                            if (!saveFailedHere) DownloadQueue.resetFinalizeFailures(this, queueId);
                            if (saveFailedHere) DownloadQueue.resetDownloadFailures(this, queueId);
                            DownloadQueue.markRetry(this, queueId, failure.code);
                            DownloadReport.log(this, "outcome=retry reason=" + failure.code);
                        }
                    }
                    // The failure stage is stored on the record in all three branches, even when
                    // classification put it in a final failed state.
                    DownloadQueue.setFailStage(this, queueId, saveFailedHere ? "save" :
                            "STORAGE".equals(FastDownloader.lastError) ? "storage" : "download");
                } catch (Throwable ignored) {}
            }
        }
        // The notification stays visible. Only the foreground status is dropped here;
        // showNotification or foregroundNow can take it again later.
        try { stopForeground(false); } catch (Throwable ignored) {}
        // current is cleared only if it still points at this job, so a job started since then is
        // not cleared.
        if (current == j) { current = null; currentQueueId = null; }
        DownloadQueue.release(queueId); pokeMergeService(); pumpAndMaybeStop();
    }

    // Why the last generic re-extract did or didn't produce a URL, for the report log.
    private static volatile String reextractDiag;

    // Re-runs the generic extractor on the source page (45 s timeout) and returns the option
    // whose suffix matches the file's extension, else the first direct (non-image) option.
    private String reextractGenericUrl(final String sourceUrl, String fileName) {
        // Extraction runs on a single-thread executor so the wait can be bounded to 45 seconds.
        // shutdownNow in the finally block interrupts the extractor if it is still running.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<GenericVideoExtractor.GenericVideo> f = ex.submit(
                    new Callable<GenericVideoExtractor.GenericVideo>() {
                        @Override public GenericVideoExtractor.GenericVideo call() throws Exception {
                            return GenericVideoExtractor.extract(sourceUrl);
                        }
                    });
            // A timeout throws TimeoutException, which the catch records and turns into a null
            // result.
            GenericVideoExtractor.GenericVideo gv = f.get(45, TimeUnit.SECONDS);
            if (gv == null || gv.options == null) { reextractDiag = "null-video"; return null; }
            // want is the lower-cased extension: "clip.MP4" gives "mp4". A name without a dot,
            // with a leading dot or with a trailing dot leaves want empty, and then the first
            // usable option is returned.
            String want = "";
            if (fileName != null) {
                int dot = fileName.lastIndexOf('.');
                if (dot > 0 && dot < fileName.length() - 1) want = fileName.substring(dot + 1).toLowerCase();
            }
            String firstDirect = null;
            for (GenericVideoExtractor.GenericOption o : gv.options) {
                // Null options, image options and options without a URL are skipped and cannot be
                // returned.
                if (o == null || o.isImage || o.url == null || o.url.isEmpty()) continue;
                if (firstDirect == null) firstDirect = o.url;
                if (want.isEmpty() || (o.suffix != null && want.equalsIgnoreCase(o.suffix))) {
                    reextractDiag = "ok options=" + gv.options.size() + " freshHost=" + DownloadReport.hostOf(o.url);
                    return o.url;
                }
            }
            // With no suffix match the first usable option is returned. That value is null when
            // every option was skipped, and the diagnostic still reads "ok".
            reextractDiag = "ok options=" + gv.options.size() + " freshHost=" + DownloadReport.hostOf(firstDirect); return firstDirect;
        } catch (Throwable t) {
            // An ExecutionException is unwrapped so the diagnostic names the extractor's own
            // exception.
            Throwable cause = (t instanceof ExecutionException && t.getCause() != null) ? t.getCause() : t;
            reextractDiag = "ex:" + cause.getClass().getName();
            return null;
        } finally { try { ex.shutdownNow(); } catch (Throwable ignored) {} }
    }

    /**
     * Uses the app-specific external files directory, or internal storage when external storage is
     * unavailable. The "vd_temp" directory is not created here.
     */
    private File tempDir() {
        File ext = getExternalFilesDir(null);
        if (ext == null) ext = getFilesDir();
        return new File(ext, "vd_temp");
    }

    /**
     * Sends the control to MergeDownloadService with a plain startService and forwarded set to
     * true, so the receiving side does not forward it again.
     */
    private void forwardControl(String action) {
        try {
            Intent i = new Intent(this, MergeDownloadService.class);
            i.putExtra("control", action);
            i.putExtra("forwarded", true);
            startService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the height from a "_<digits>p." part of the name: "clip_720p.mp4" gives 720. With no
     * match, a null name or a number too large for an int, the exception is caught and the result
     * is 0.
     */
    private static int heightFromFileName(String fn) {
        try {
            Matcher m = Pattern.compile("_(\\d+)p\\.").matcher(fn);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Matches the extension case-insensitively. The flag decides between audio and video for
     * .webm, for .mp4 and for unknown extensions; the callers pass whether the folder is Music.
     * For example, "a.WEBM" with true gives audio/webm, and "a.mkv" with false gives video/mp4.
     */
    private static String mimeFor(String fileName, boolean audioOnly) {
        String n = fileName.toLowerCase();
        if (n.endsWith(".mp3"))  return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".ogg"))  return "audio/ogg";
        if (n.endsWith(".webm")) return audioOnly ? "audio/webm" : "video/webm";
        if (n.endsWith(".mp4"))  return audioOnly ? "audio/mp4" : "video/mp4";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png"))  return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        return audioOnly ? "audio/mp4" : "video/mp4";
    }

    /**
     * Copies the first audio track sample by sample into a new container, without decoding. It
     * returns false when there is no audio track, when the user cancels or when any step throws,
     * and true only when the output is non-empty.
     */
    private boolean extractAudioTrack(File src, File dest) {
        MediaExtractor ext = null;
        MediaMuxer mux = null;
        try {
            if (dest.exists()) dest.delete();
            ext = new MediaExtractor();
            ext.setDataSource(src.getAbsolutePath());
            int audioTrack = -1;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                String mime = null; try { mime = ext.getTrackFormat(i).getString(MediaFormat.KEY_MIME); } catch (Throwable ignored) {}
                if (mime != null && mime.startsWith("audio/")) { audioTrack = i; break; }
            }
            // A file with no audio track fails, and the caller turns that into a save-stage
            // failure.
            if (audioTrack < 0) return false;
            ext.selectTrack(audioTrack);
            MediaFormat fmt = ext.getTrackFormat(audioTrack);
            String trackMime = null; try { trackMime = fmt.getString(MediaFormat.KEY_MIME); } catch (Throwable ignored) {}
            // Opus/Vorbis go into a WebM container, everything else into MP4.
            int fmtType = (MediaFormat.MIMETYPE_AUDIO_OPUS.equals(trackMime) || "audio/vorbis".equals(trackMime))
                    ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                    : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            mux = new MediaMuxer(dest.getAbsolutePath(), fmtType);
            // The track format is copied from the source unchanged, and start must come after
            // addTrack.
            int outTrack = mux.addTrack(fmt);
            mux.start();
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // readSampleData returns a negative size at the end of the stream. A cancel returns
            // false and leaves a partial file, which the caller deletes.
            while (true) {
                if (FastDownloader.cancelled) return false;
                int sz = ext.readSampleData(buf, 0);
                if (sz < 0) break;
                info.offset = 0; info.size = sz;
                info.presentationTimeUs = ext.getSampleTime();
                info.flags = ext.getSampleFlags();
                mux.writeSampleData(outTrack, buf, info);
                ext.advance();
            }
            // The muxer completes the file on stop, so the size check has to come after it.
            mux.stop();
            return dest.exists() && dest.length() > 0;
        } catch (Throwable t) { return false; }
        finally {
            // Both objects are released on every path, including the early returns inside the
            // loop.
            if (mux != null) try { mux.release(); } catch (Throwable ignored) {}
            if (ext != null) try { ext.release(); } catch (Throwable ignored) {}
        }
    }

    /** Remux an Opus audio track into an OGG container (stream copy, no transcode, API 29+). */
    private boolean remuxAudioToOgg(File src, File dest, int attempt) {
        // Every failure is logged with the stage it happened in.
        MediaMuxer mux = null; MediaExtractor ext = null;
        // stage names the step in progress, so a thrown exception is logged together with the
        // point where it happened.
        String stage = "setDataSource";
        try {
            if (dest.exists()) dest.delete();
            ext = new MediaExtractor(); ext.setDataSource(src.getAbsolutePath());
            stage = "findTrack"; int audioTrack = -1; String trackMime = null;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                String mime = null;
                try { mime = ext.getTrackFormat(i).getString(MediaFormat.KEY_MIME); } catch (Throwable ignored) {}
                if (mime != null && mime.startsWith("audio/")) { audioTrack = i; trackMime = mime; break; }
            }
            // The first audio track must be Opus.
            if (audioTrack < 0 || !MediaFormat.MIMETYPE_AUDIO_OPUS.equals(trackMime)) {
                DownloadReport.log(this, "ogg-remux-fail attempt=" + attempt + " reason=no-opus-track trackMime=" + trackMime);
                return false;
            }
            ext.selectTrack(audioTrack);
            // MUXER_OUTPUT_OGG exists only from API 29, which the caller checks before calling
            // this method.
            mux = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG);
            stage = "addTrack";
            int outTrack = mux.addTrack(ext.getTrackFormat(audioTrack)); stage = "start"; mux.start();
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            stage = "write"; boolean complete = false;
            // A cancel ends the loop with complete still false. stop is then skipped, the muxer is
            // only released, and the attempt is logged as incomplete.
            while (!FastDownloader.cancelled) {
                int sz = ext.readSampleData(buf, 0); if (sz < 0) { complete = true; break; }
                info.offset = 0; info.size = sz; info.presentationTimeUs = ext.getSampleTime();
                info.flags = ext.getSampleFlags(); mux.writeSampleData(outTrack, buf, info); ext.advance();
            }
            // Success needs both a complete read and a non-empty output file.
            if (complete) { stage = "stop"; mux.stop(); }
            // A complete read into an empty or missing file still counts as a failure.
            boolean ok = complete && dest.exists() && dest.length() > 0;
            if (!ok) {
                DownloadReport.log(this, "ogg-remux-fail attempt=" + attempt + " reason=incomplete complete=" + complete
                        + " cancelled=" + FastDownloader.cancelled + " outExists=" + dest.exists() + " outLen="
                        + (dest.exists() ? dest.length() : -1L));
            }
            return ok;
        } catch (Throwable t) {
            DownloadReport.log(this, "ogg-remux-fail attempt=" + attempt + " stage=" + stage + " ex=" + t.getClass().getName() + " msg=" + t.getMessage());
            return false;
        }
        finally { if (mux != null) try { mux.release(); } catch (Throwable ignored) {} if (ext != null) try { ext.release(); } catch (Throwable ignored) {} }
    }

    /**
     * The collection is chosen by MIME prefix: video, image, or otherwise audio, so "audio/ogg"
     * saved to "Music" goes into the audio collection. An insert that returns null throws, and
     * that throw becomes a save-stage failure in runJobInner.
     */
    private void saveViaMediaStore(File src, String fileName, String mime, String folder) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri collection;
        if (mime.startsWith("video"))       collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else if (mime.startsWith("image")) collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else                               collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // On API 29 and later, the item goes under a fixed subfolder of the given top-level folder
        // and stays hidden while IS_PENDING is 1. Older versions set neither value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { cv.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/VideoDownloader"); cv.put(MediaStore.MediaColumns.IS_PENDING, 1); }
        // The same values are used for the second insert below, so a fallback item keeps the same
        // name, folder and pending state.
        Uri item = getContentResolver().insert(collection, cv);
        if (item == null) throw new Exception("MediaStore insert failed");
        boolean ok = false;
        try {
            ok = copyViaChannel(src, item);
        } catch (Throwable ignored) {}
        // The partial item is deleted before the new insert, so a failed fast copy leaves only one
        // entry.
        if (!ok) {
            // Channel copy failed: drop the partial item and write a fresh one with a plain stream copy.
            try { getContentResolver().delete(item, null, null); } catch (Throwable ignored) {}
            item = getContentResolver().insert(collection, cv);
            if (item == null) throw new Exception("MediaStore insert failed");
            // A failed stream copy leaves no hidden pending entry behind.
            try { copyViaStream(src, item); } catch (Exception e) { try { getContentResolver().delete(item, null, null); } catch (Throwable ignored) {} throw e; }
        }
        // Clearing IS_PENDING makes the finished item visible to other apps. Before API 29 there
        // was no pending flag to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { ContentValues u = new ContentValues(); u.put(MediaStore.MediaColumns.IS_PENDING, 0); getContentResolver().update(item, u, null, null); }
    }

    /** Fast path: FileChannel.transferTo. Returns false on any failure (caller retries via stream). */
    private boolean copyViaChannel(File src, Uri item) {
        ParcelFileDescriptor pfd = null;
        FileInputStream fis = null;
        try {
            // Opens the item for writing; a null descriptor fails the fast path.
            pfd = getContentResolver().openFileDescriptor(item, "w");
            fis = new FileInputStream(src);
            if (pfd == null) { fis.close(); return false; }
            OutputStream out = null;
            try {
                out = new FileOutputStream(pfd.getFileDescriptor());
                FileChannel in = fis.getChannel();
                FileChannel outChannel = ((FileOutputStream) out).getChannel();
                // Copies in chunks of at most 8 MiB. A 20 MiB file moves as 8, 8 and 4 MiB when
                // each call transfers the full amount requested.
                long size = in.size(), pos = 0, chunk = 8L * 1024 * 1024; long now = 0; long lastUI = 0;
                while (pos < size) {
                    // transferTo may move fewer bytes than requested, so pos advances by the count
                    // it returns.
                    long t = in.transferTo(pos, Math.min(chunk, size - pos), outChannel);
                    // A call that transfers nothing fails the copy, which avoids an endless loop
                    // on a stalled channel.
                    if (t <= 0) return false;
                    pos += t;
                    // At most one progress write per 500 ms.
                    now = System.currentTimeMillis();
                    if (now - lastUI > 500) {
                        lastUI = now;
                        try {
                            getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putString("stage", "saving").putLong("downloaded", pos).putLong("total", size).apply();
                        } catch (Throwable ignored) {}
                    }
                }
                return pos >= size;
            } finally {
                // Closes the output, the input and the descriptor in turn, each in its own try
                // block, so one failing close does not skip the others.
                try { out.close(); } catch (Throwable ignored) {}
                try { fis.close(); } catch (Throwable ignored) {}
                try { if (pfd != null) pfd.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) { return false; }
    }

    /** Fallback when the channel copy fails. Throws on I/O problems. */
    private void copyViaStream(File src, Uri item) throws Exception {
        // copied and lastUI are one-element arrays that the loop updates in place.
        final long total = src.length();
        final long[] copied = new long[]{0};
        final long[] lastUI = new long[]{0};
        FileInputStream fis = new FileInputStream(src);
        try {
            OutputStream out = getContentResolver().openOutputStream(item);
            try {
                // A null stream throws, so saveViaMediaStore deletes the item and the save counts
                // as failed.
                if (out == null) throw new Exception("MediaStore open failed");
                byte[] b = new byte[256 * 1024]; int n; long now = 0;
                while ((n = fis.read(b)) != -1) {
                    out.write(b, 0, n);
                    copied[0] += n;
                    now = System.currentTimeMillis();
                    if (now - lastUI[0] > 500) {
                        lastUI[0] = now;
                        try { getSharedPreferences("vd_progress", MODE_PRIVATE).edit().putString("stage", "saving").putLong("downloaded", copied[0]).putLong("total", total).apply(); } catch (Throwable ignored) {}
                    }
                }
            } finally {
                if (out != null) try { out.close(); } catch (Throwable ignored) {}
            }
        } finally {
            try { fis.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Formats a byte count for the notification.
     */
    private static String preciseSize(long bytes) {
        // Below 1 MiB the size is shown as whole KB by integer division: 1536 bytes gives "1 KB".
        if (bytes < 1024L*1024L) return (bytes / 1024L) + " KB";
        double mb = bytes / 1048576.0;
        // From 100 MB up no decimal is shown, so 157,286,400 bytes gives "150 MB"; below that one
        // decimal is shown, as in "5.5 MB". String.format uses the default locale's decimal
        // separator.
        return mb >= 100 ? String.format("%.0f MB", mb) : String.format("%.1f MB", mb);
    }

    /**
     * Written by the job thread and read in showNotification. When true, the notification offers
     * Resume after a failure, even if the engine is not paused.
     */
    private volatile boolean notifResumeAction = false;
    /**
     * The time of the last progress write by the download listener, used to keep those writes at
     * least 500 ms apart.
     */
    private long lastProgressWrite = 0;

    /**
     * A text-only notification with no progress bar.
     */
    private synchronized void showNotification(String text) { showNotification(text, -1); }

    /**
     * Synchronized because both the main thread and the job thread post this notification. Each
     * call rebuilds it with an open-app tap, Pause or Resume, and Cancel. A bar is shown only when
     * pct is 0 or more.
     */
    private synchronized void showNotification(String text, int pct) {
        try {
            Notification.Builder builder = new Notification.Builder(this, CHANNEL);
            try {
                Intent open = new Intent(this, DownloadsActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Throwable ignored) {}
            // The three service PendingIntents use request codes 11, 12 and 13. Intents that
            // differ only in extras count as equal, so without distinct codes FLAG_UPDATE_CURRENT
            // would overwrite one action's control with another's.
            try {
                Intent pi = new Intent(this, DownloadProgressService.class);
                // Resume is offered when the engine is paused or after a failure; Pause is offered
                // in every other case.
                if (FastDownloader.paused || notifResumeAction) {
                    pi.putExtra("control", "resume");
                    builder.addAction(new Notification.Action.Builder(0, getString(R.string.notif_resume), PendingIntent.getService(this, 12, pi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
                } else {
                    pi.putExtra("control", "pause");
                    builder.addAction(new Notification.Action.Builder(0, getString(R.string.notif_pause), PendingIntent.getService(this, 11, pi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
                }
                Intent ci = new Intent(this, DownloadProgressService.class);
                ci.putExtra("control", "cancel");
                builder.addAction(new Notification.Action.Builder(0, getString(R.string.notif_cancel), PendingIntent.getService(this, 13, ci, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
            } catch (Throwable ignored) {}
            // When the queue has records waiting, their count is added inside a fixed escaped
            // text.
            try {
                int waiting = DownloadQueue.waitingCount(this);
                if (waiting > 0) text += " • \u0986\u09b0\u0993 " + waiting
                        + "\u099f\u09bf \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be\u09af\u09bc";
            } catch (Throwable ignored) {}
            builder.setContentTitle("Snaply").setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true);
            if (pct >= 0) builder.setProgress(100, pct, false);
            Notification n = builder.build();
            // Calling startForeground on each update puts the service back in the foreground after
            // an earlier stopForeground, and marks foregroundShown.
            try { startForeground(NOTIF_ID, n); foregroundShown = true; } catch (Throwable ignored) {}
            notificationManager.notify(NOTIF_ID, n);
        } catch (Throwable ignored) {}
    }

    /**
     * Posts a dismissable high-importance alert that opens the downloads screen when tapped. The
     * done alert uses the download-done icon.
     */
    private void postAlert(String message, String fileName, int id) {
        try {
            // The channel is created on each call. Creating an existing channel id again does not
            // add a second channel.
            notificationManager.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL, getString(R.string.notif_alert_channel), NotificationManager.IMPORTANCE_HIGH));
            Intent open = new Intent(this, DownloadsActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // A file name longer than 40 characters is cut to its first 40, followed by an
            // ellipsis. A null or empty name leaves only the message.
            String body = (fileName == null || fileName.isEmpty()) ? message : (message + " • " + (fileName.length() > 40 ? fileName.substring(0,40) + "…" : fileName));
            Notification.Builder b = new Notification.Builder(this, ALERT_CHANNEL).setContentTitle("Snaply").setContentText(body)
                    .setSmallIcon(id == ALERT_DONE_ID ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                    .setContentIntent(pi).setAutoCancel(true);
            notificationManager.notify(id, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Releases both locks when the service is destroyed, whichever path led to the stop.
     */
    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }
}
