/*
 * Interleaves the samples of a video-only file and an audio-only file into one MP4 or WebM while
 * both files are still downloading, reading with MediaExtractor and writing with MediaMuxer on a
 * pump thread. runPump first gets a muxer from tryInitMuxer and then calls tick again and again.
 * Until setDownloadDone, each tick writes only samples that lie inside the contiguous downloaded
 * prefix, which contiguousPrefix reads from a ".parts" file. After setDownloadDone, a tick reads
 * to the end of both streams, stops the muxer and sets drained. When the muxer writes a file in
 * internal storage backed by a MediaStore entry, a second thread copies the growing file into the
 * entry, and finalizePipelined copies the rest. Volatile flags and counters carry status from both
 * threads to callers.
 */
package com.ixdelio.ytdownloader;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.HashSet;

/**
 * Callers call start, then setDownloadDone once both inputs are complete, then wait with
 * awaitDrain or poll isDrained and isFailed. After draining, a pipelined output is finished with
 * finalizePipelined or dropped with abandonCopyTarget, and cleanupPartial tears down whatever is
 * left. getFinalName, getFinalMime, getPendingEntry and getTempOutput stay null until a muxer has
 * started, and each is set only by the output stage that applies.
 */
public class ProgressiveMuxPump {
    /**
     * Largest span, 8 MiB, that the copy thread hands to copyRange in one pass.
     */
    private static final long COPY_CHUNK = 8L * 1024 * 1024;
    /**
     * Distance, 16 MiB, that the copy thread keeps between what it copies and the current end of
     * the temp output while the muxer may still be writing there.
     */
    private static final long COPY_MARGIN = 16L * 1024 * 1024;
    /**
     * Number of leading bytes, 64 KiB, that finalizePipelined copies a second time after the tail.
     */
    private static final long HEADER_RECOPY = 64L * 1024;
    private final Context appContext;
    private final File videoFile;
    private final File audioFile;
    private final String outputName;
    private final File tempDir;
    private final boolean videoGoogle;
    private final boolean audioGoogle;
    /**
     * Set by setDownloadDone. From then on a negative read or sample time means end of stream, the
     * contiguousPrefix limits no longer apply, and errors in init or tick set failed instead of
     * being retried.
     */
    private volatile boolean downloadDone = false;
    /**
     * Read by the pump loop before each step and by tick before every sample; awaitDrain returns
     * false once it is set.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean drained = false;
    private volatile boolean failed = false;
    /**
     * Sum of sample payload sizes written to the muxer over both tracks; awaitDrain counts any
     * change as progress.
     */
    private volatile long muxedBytes = 0L;
    /**
     * MediaStore entry that the output is written or copied into; null in the plain temp file
     * mode.
     */
    private volatile Uri pendingEntry;
    /**
     * File the muxer writes in the pipelined and plain temp modes; null in direct mode.
     */
    private volatile File tempOutput;
    private volatile String finalName;
    private volatile String finalMime;
    /**
     * Pump thread; it is set once by start, which makes later calls to start do nothing.
     */
    private Thread thread;
    /**
     * Copy thread of pipelined mode; it is joined and cleared by finalizePipelined,
     * abandonCopyTarget and cleanupPartial.
     */
    private Thread copyThread;
    private MediaMuxer muxer;
    /**
     * Descriptor of the MediaStore entry in direct mode. It stays open while the muxer writes
     * through its /proc path and is closed once the muxer is released.
     */
    private ParcelFileDescriptor pfdHeld;
    /**
     * Set only after start() on a new muxer succeeds; while it is false, runPump keeps calling
     * tryInitMuxer.
     */
    private boolean muxerStarted = false;
    /**
     * Stops a second release of the muxer, since tick, the finally block of runPump and
     * cleanupPartial can each release it.
     */
    private boolean muxerReleased = false;
    private int outVideo = -1;
    private int outAudio = -1;
    /**
     * Sample time of the first written video sample. It is subtracted from every later video time
     * so the track starts at zero; audioFirst does the same for audio.
     */
    private long videoFirst = -1L;
    private long audioFirst = -1L;
    /**
     * Sample time of the last video sample written, or -1 when there is none yet. After the
     * extractors are reopened, tick skips every sample at or before it so nothing is written
     * twice; audioWatermark does the same for audio.
     */
    private long videoWatermark = -1L;
    private long audioWatermark = -1L;
    /**
     * Payload bytes written per track, used to size the margin kept from the download limit.
     */
    private long videoMuxed = 0L;
    private long audioMuxed = 0L;
    private MediaExtractor videoEx;
    private MediaExtractor audioEx;
    private ByteBuffer videoBuf;
    private ByteBuffer audioBuf;
    /**
     * Track indices inside each input file, as chosen by openExtractors.
     */
    private int videoTrackIdx = -1;
    private int audioTrackIdx = -1;
    /**
     * Cleared by closeExtractors, so the next tick reopens the files.
     */
    private boolean extractorsOpen = false;
    /**
     * Set by openExtractors so that the next tick runs the watermark skip once.
     */
    private boolean needsSeek = false;
    /**
     * Refreshed at the start of each tick, every 256 written samples and after each successful
     * openExtractors; awaitDrain reads it.
     */
    private volatile long lastActivityMs = System.currentTimeMillis();
    /**
     * True while the copy-thread mode is in use; abandonCopyTarget resets it.
     */
    private volatile boolean pipelined = false;
    /**
     * Checked by the copy thread only between chunks.
     */
    private volatile boolean copyStop = false;
    /**
     * Set when the copy thread, or setting it up, fails; finalizePipelined then returns false.
     */
    private volatile boolean copyFailed = false;
    /**
     * Bytes of the temp output already copied into the entry, counted from offset 0 with no gaps;
     * only the copy thread and finalizePipelined advance it.
     */
    private volatile long copiedBytes = 0L;
    /**
     * Milliseconds that finalizePipelined took, or -1 until it runs.
     */
    private volatile long finalizeMs = -1L;
    private FileChannel copyInCh;
    private FileChannel copyOutCh;
    private ParcelFileDescriptor copyPfd;
    /**
     * True when the muxer writes straight into the MediaStore entry through its /proc path.
     */
    private volatile boolean directMode = false;
    private volatile boolean webmFlag = false;

    /**
     * Only the application context of ctx is kept. videoGoogle and audioGoogle are only passed on
     * to FastDownloader.partCountFor when the download limits are computed.
     */
    public ProgressiveMuxPump(Context ctx, File videoFile, File audioFile, String outputName, File tempDir, boolean videoGoogle, boolean audioGoogle) {
        this.appContext = ctx.getApplicationContext();
        this.videoFile = videoFile;
        this.audioFile = audioFile;
        this.outputName = outputName;
        this.tempDir = tempDir;
        this.videoGoogle = videoGoogle;
        this.audioGoogle = audioGoogle;
    }

    /**
     * Starts the pump thread at foreground priority. A second call does nothing once a thread
     * exists, and a failure to set the priority is ignored.
     */
    public void start() {
        if (this.thread != null) {
            return;
        }
        this.thread = new Thread(() -> {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            } catch (Throwable t) {
            }
            this.runPump();
        });
        this.thread.start();
    }

    public void setDownloadDone() {
        this.downloadDone = true;
    }

    /**
     * Only sets a flag. runPump returns at its next check, and tick checks before every sample, so
     * the muxer is released by the finally block of runPump rather than here.
     */
    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Becomes true only after tick has stopped and released the muxer. The muxer output is then
     * complete, but in pipelined mode the entry still needs finalizePipelined.
     */
    public boolean isDrained() {
        return this.drained;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public long getMuxedBytes() {
        return this.muxedBytes;
    }

    public long getLastActivityMs() {
        return this.lastActivityMs;
    }

    private void touchActivity() {
        this.lastActivityMs = System.currentTimeMillis();
    }

    /**
     * Opens fresh extractors over both input files and swaps them in for any that are open. Each
     * file must hold exactly one track, found by the "video/" or "audio/" MIME prefix. A file that
     * cannot be parsed throws and leaves the previous extractors in place, because closeExtractors
     * runs only after both new ones are checked.
     */
    private void openExtractors() throws Exception {
        MediaExtractor ve = new MediaExtractor();
        MediaExtractor ae = new MediaExtractor();
        int vt;
        int at;
        // Both new extractors are released when the temp files can't be read yet.
        try {
            ve.setDataSource(this.videoFile.getAbsolutePath());
            ae.setDataSource(this.audioFile.getAbsolutePath());
            vt = this.selectTrack(ve, "video/");
            at = this.selectTrack(ae, "audio/");
            if (vt < 0 || at < 0) {
                throw new Exception("tracks missing");
            }
            if (ve.getTrackCount() != 1 || ae.getTrackCount() != 1) {
                throw new Exception("multi-track temp");
            }
        } catch (Exception e) {
            ve.release();
            ae.release();
            throw e;
        }
        // A track must be selected before any sample is read. needsSeek then tells the next tick
        // to skip what earlier extractors had already delivered.
        ve.selectTrack(vt);
        ae.selectTrack(at);
        this.closeExtractors();
        this.videoEx = ve;
        this.audioEx = ae;
        this.videoTrackIdx = vt;
        this.audioTrackIdx = at;
        this.extractorsOpen = true;
        this.needsSeek = true;
        this.touchActivity();
    }

    /**
     * Releases both extractors, ignoring errors, and clears the fields so that the next tick or
     * init reopens them.
     */
    private void closeExtractors() {
        try {
            if (this.videoEx != null) {
                this.videoEx.release();
            }
        } catch (Throwable te) {
        }
        try {
            if (this.audioEx != null) {
                this.audioEx.release();
            }
        } catch (Throwable te) {
        }
        this.videoEx = null;
        this.audioEx = null;
        this.extractorsOpen = false;
    }

    /**
     * Falls back to a heap buffer when a direct allocation of that size fails.
     */
    private static ByteBuffer newSampleBuffer(int size) {
        try {
            return ByteBuffer.allocateDirect(size);
        } catch (Throwable t) {
            return ByteBuffer.allocate(size);
        }
    }

    /**
     * Reads the current video sample into videoBuf. A negative result is treated as a buffer that
     * may be too small: the buffer doubles and the read is retried until it succeeds or reaches 32
     * MiB, so 4 MiB grows to 8, 16 and then 32 MiB. Only the first read is guarded, so exceptions
     * from the retries reach tick. When there is no sample yet, the result stays negative and the
     * buffer stays at 32 MiB for later reads.
     */
    private int readSampleVideo() {
        int n;
        try {
            n = this.videoEx.readSampleData(this.videoBuf, 0);
        } catch (Throwable t) {
            n = -1;
        }
        while (n < 0 && this.videoBuf.capacity() < 32 * 1024 * 1024) {
            this.videoBuf = newSampleBuffer(Math.min(32 * 1024 * 1024, this.videoBuf.capacity() * 2));
            n = this.videoEx.readSampleData(this.videoBuf, 0);
        }
        return n;
    }

    /**
     * Works as readSampleVideo does, using the audio extractor and audioBuf.
     */
    private int readSampleAudio() {
        int n;
        try {
            n = this.audioEx.readSampleData(this.audioBuf, 0);
        } catch (Throwable t) {
            n = -1;
        }
        while (n < 0 && this.audioBuf.capacity() < 32 * 1024 * 1024) {
            this.audioBuf = newSampleBuffer(Math.min(32 * 1024 * 1024, this.audioBuf.capacity() * 2));
            n = this.audioEx.readSampleData(this.audioBuf, 0);
        }
        return n;
    }

    public String getFinalName() {
        return this.finalName;
    }

    public String getFinalMime() {
        return this.finalMime;
    }

    public boolean isDirectMode() {
        return this.directMode;
    }

    public boolean isPipelined() {
        return this.pipelined;
    }

    public long getFinalizeMs() {
        return this.finalizeMs;
    }

    public Uri getPendingEntry() {
        return this.pendingEntry;
    }

    public File getTempOutput() {
        return this.tempOutput;
    }

    /**
     * Polls every 200 ms until drained, for at most maxMillis. Returns false at once on failure or
     * stop, and also when neither muxedBytes nor the activity time has changed for more than
     * stallMillis. Because tick refreshes the activity time on every call, the stall rule mostly
     * fires while the pump thread retries tryInitMuxer or sits in one long call. Past the deadline
     * it returns the current drained flag.
     */
    public boolean awaitDrain(long maxMillis, long stallMillis) {
        long deadline = System.currentTimeMillis() + maxMillis;
        long lastBytes = this.muxedBytes;
        long lastSeen = this.getLastActivityMs();
        long stallSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            if (this.drained) {
                return true;
            }
            if (this.failed || this.stopRequested) {
                return false;
            }
            long now = System.currentTimeMillis();
            long b = this.muxedBytes;
            long l = this.getLastActivityMs();
            if (b != lastBytes || l != lastSeen) {
                lastBytes = b;
                lastSeen = l;
                stallSince = now;
            } else if (now - stallSince > stallMillis) {
                return false;
            }
            try {
                Thread.sleep(200L);
            } catch (Throwable t) {
            }
        }
        return this.drained;
    }

    /**
     * Waits up to millis for the pump thread; does nothing before start and ignores interruption.
     */
    public void join(long millis) {
        try {
            if (this.thread != null) {
                this.thread.join(millis);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the vd_mux folder under the app files directory when its usable space is at least
     * both input sizes plus 64 MiB, else null. For inputs of 300 MiB and 20 MiB it needs 384 MiB
     * free. A sum that is not positive, a folder that can't be created or a failed space query
     * also gives null.
     */
    private File internalMuxDirIfRoom() {
        try {
            File dir = new File(this.appContext.getFilesDir(), "vd_mux");
            long required = this.videoFile.length() + this.audioFile.length() + 64L * 1024 * 1024;
            if (required <= 0) {
                return null;
            }
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            long free = 0;
            try {
                free = dir.getUsableSpace();
            } catch (Throwable t) {
            }
            if (free >= required) {
                return dir;
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Starts the copy thread for pipelined mode, reading the temp output and writing into the
     * MediaStore entry through copyPfd. It needs tempOutput and copyPfd set first, as tryInitMuxer
     * does. If the channels or the thread can't be created, copyFailed is set and
     * finalizePipelined will return false.
     */
    private void startCopyPump() {
        this.copyStop = false;
        this.copyFailed = false;
        this.copiedBytes = 0L;
        try {
            this.copyInCh = new FileInputStream(this.tempOutput).getChannel();
            this.copyOutCh = new FileOutputStream(this.copyPfd.getFileDescriptor()).getChannel();
            // The thread runs at background priority and exits on copyStop, on a failed range or
            // on any error.
            this.copyThread = new Thread(() -> {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable t) {
                }
                while (true) {
                    if (this.copyStop) {
                        return;
                    }
                    try {
                        long end;
                        long size = 0L;
                        try {
                            size = this.tempOutput.length();
                        } catch (Throwable t) {
                        }
                        // Stay a safe distance behind the muxer's write position.
                        long writable = size - COPY_MARGIN;
                        // Each pass copies from copiedBytes up to whichever is smaller: the size
                        // minus the margin, or copiedBytes plus one chunk. With a 50 MiB file and
                        // 20 MiB copied, writable is 34 MiB, so this pass copies 20 to 28 MiB and
                        // the next copies 28 to 34 MiB; the thread then sleeps 200 ms until the
                        // file grows. Writes land at the output channel's position, which matches
                        // copiedBytes because each range starts where the last one ended.
                        if (writable > this.copiedBytes) {
                            end = Math.min(writable, this.copiedBytes + COPY_CHUNK);
                            if (!this.copyRange(this.copyInCh, this.copyOutCh, this.copiedBytes, end)) {
                                this.copyFailed = true;
                                // A failed range stops the thread for good, with copiedBytes left
                                // at the last complete chunk.
                                return;
                            }
                            this.copiedBytes = end;
                            continue;
                        }
                        this.sleepQuiet(200L);
                    } catch (Throwable t) {
                        this.copyFailed = true;
                        return;
                    }
                }
            });
            this.copyThread.start();
        } catch (Throwable t) {
            try {
                if (this.copyInCh != null) {
                    this.copyInCh.close();
                }
            } catch (Throwable tt) {
            } finally {
                this.copyInCh = null;
                this.copyOutCh = null;
                this.copyFailed = true;
            }
        }
    }

    /**
     * Copies bytes from start up to end of in to the current position of out, using transferTo,
     * which leaves the position of in unchanged. If transferTo throws or moves nothing before end,
     * the rest from the offset reached goes through copyRangeStream. Returns true only when the
     * whole range was written.
     */
    private boolean copyRange(FileChannel in, FileChannel out, long start, long end) {
        long pos = start;
        while (pos < end) {
            long remain = end - pos;
            try {
                long n = in.transferTo(pos, remain, out);
                if (n <= 0) {
                    break;
                }
                pos += n;
            } catch (Throwable t) {
                break;
            }
        }
        return pos >= end || this.copyRangeStream(in, out, pos, end);
    }

    /**
     * Reads the range through a 1 MiB heap buffer, limiting the last read so no byte past end is
     * taken, and writes each read in full. It returns false in three cases: a read that returns
     * nothing before end (as when the file is shorter than end), a write that takes nothing, or
     * any exception. Unlike copyRange, it moves the position of in.
     */
    private boolean copyRangeStream(FileChannel in, FileChannel out, long start, long end) {
        try {
            in.position(start);
            ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
            long pos = start;
            while (pos < end) {
                buf.clear();
                buf.limit((int) Math.min(buf.capacity(), end - pos));
                int n = in.read(buf);
                if (n <= 0) {
                    return false;
                }
                buf.flip();
                while (buf.hasRemaining()) {
                    int w = out.write(buf);
                    if (w <= 0) {
                        return false;
                    }
                }
                pos += n;
            }
            return pos >= end;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stops the copy thread and writes what it had not copied: the tail from copiedBytes to the
     * temp file's current length, then the header again. The length is read once here, so the
     * entry matches the temp file only if the muxer had already stopped, as after drain. Returns
     * false if the copy thread failed, a pipeline piece is missing, the file got shorter than
     * copiedBytes, or a copy fails. In every case it closes both channels and the entry descriptor
     * and records the time taken, while pendingEntry and tempOutput stay for the caller.
     */
    public boolean finalizePipelined() {
        long t0 = System.currentTimeMillis();
        boolean ok = false;
        try {
            this.copyStop = true;
            if (this.copyThread != null) {
                try {
                    // Waits at most 5 seconds; copyStop is only seen between chunks, so a chunk
                    // already under way finishes first.
                    this.copyThread.join(5000L);
                } catch (Throwable tt) {
                }
            }
            this.copyThread = null;
            if (!this.copyFailed && this.tempOutput != null && this.copyPfd != null && this.copyInCh != null && this.copyOutCh != null) {
                long finalLength = this.tempOutput.length();
                if (finalLength >= this.copiedBytes) {
                    ok = true;
                    if (finalLength > this.copiedBytes) {
                        // The position is set here because copyRange writes at the channel's
                        // position, not at the source offset.
                        this.copyOutCh.position(this.copiedBytes);
                        if (!this.copyRange(this.copyInCh, this.copyOutCh, this.copiedBytes, finalLength)) {
                            ok = false;
                        } else {
                            this.copiedBytes = finalLength;
                        }
                    }
                    // Copy the start of the file again, since it may have been rewritten after it was first copied.
                    if (ok) {
                        long hdr = Math.min(HEADER_RECOPY, finalLength);
                        if (hdr > 0) {
                            // Moving back to 0 makes these bytes overwrite the first hdr bytes of
                            // the entry in place.
                            this.copyOutCh.position(0L);
                            if (!this.copyRange(this.copyInCh, this.copyOutCh, 0L, hdr)) {
                                ok = false;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ok = false;
        }
        try {
            if (this.copyInCh != null) {
                this.copyInCh.close();
            }
        } catch (Throwable tt) {
        }
        try {
            if (this.copyOutCh != null) {
                this.copyOutCh.close();
            }
        } catch (Throwable tt) {
        }
        this.copyInCh = null;
        this.copyOutCh = null;
        try {
            if (this.copyPfd != null) {
                this.copyPfd.close();
            }
        } catch (Throwable tt) {
        }
        this.copyPfd = null;
        this.finalizeMs = System.currentTimeMillis() - t0;
        return ok;
    }

    /**
     * Drops the pipelined target. It stops the copy thread, closes the channels and descriptor,
     * deletes the MediaStore entry and removes the stored pipeEntryUri. The muxer and tempOutput
     * are left as they are, so the temp file can still be reached through getTempOutput.
     */
    public void abandonCopyTarget() {
        this.copyStop = true;
        try {
            if (this.copyThread != null) {
                this.copyThread.join(2000L);
            }
        } catch (Throwable tt) {
        }
        this.copyThread = null;
        try {
            if (this.copyInCh != null) {
                this.copyInCh.close();
            }
        } catch (Throwable tt) {
        }
        try {
            if (this.copyOutCh != null) {
                this.copyOutCh.close();
            }
        } catch (Throwable tt) {
        }
        this.copyInCh = null;
        this.copyOutCh = null;
        try {
            if (this.copyPfd != null) {
                this.copyPfd.close();
            }
        } catch (Throwable tt) {
        }
        this.copyPfd = null;
        this.pipelined = false;
        if (this.pendingEntry != null) {
            try {
                this.appContext.getContentResolver().delete(this.pendingEntry, null, null);
            } catch (Throwable t) {
            }
            this.pendingEntry = null;
        }
        try {
            this.appContext.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).edit().remove("pipeEntryUri").apply();
        } catch (Throwable t) {
        }
    }

    /**
     * Stops the pump, waiting up to 2 s, then closes the copy resources, the muxer, the
     * direct-mode descriptor and the extractors. If the pump had drained, the entry and temp file
     * are kept as finished output. Otherwise both are deleted, along with the stored pipeEntryUri.
     */
    public void cleanupPartial() {
        this.requestStop();
        this.join(2000L);
        this.copyStop = true;
        try {
            if (this.copyThread != null) {
                this.copyThread.join(2000L);
            }
        } catch (Throwable tt) {
        }
        this.copyThread = null;
        try {
            if (this.copyInCh != null) {
                this.copyInCh.close();
            }
        } catch (Throwable tt) {
        }
        try {
            if (this.copyOutCh != null) {
                this.copyOutCh.close();
            }
        } catch (Throwable tt) {
        }
        this.copyInCh = null;
        this.copyOutCh = null;
        try {
            if (this.copyPfd != null) {
                this.copyPfd.close();
            }
        } catch (Throwable tt) {
        }
        this.copyPfd = null;
        try {
            if (this.muxer != null && !this.muxerReleased) {
                this.muxer.release();
            }
        } catch (Throwable tt) {
        }
        this.muxerReleased = true;
        try {
            if (this.pfdHeld != null) {
                this.pfdHeld.close();
            }
        } catch (Throwable tt) {
        }
        this.pfdHeld = null;
        this.closeExtractors();
        if (this.drained) {
            return;
        }
        try {
            if (this.pendingEntry != null) {
                this.appContext.getContentResolver().delete(this.pendingEntry, null, null);
                this.pendingEntry = null;
            }
        } catch (Throwable t) {
        }
        try {
            if (this.tempOutput != null) {
                this.tempOutput.delete();
            }
        } catch (Throwable t) {
        }
        this.tempOutput = null;
        try {
            this.appContext.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).edit().remove("pipeEntryUri").apply();
        } catch (Throwable t) {
        }
    }

    /**
     * Body of the pump thread. Every exit, normal or thrown, passes through the finally block,
     * which releases the muxer if it is not released yet and closes the direct-mode descriptor and
     * the extractors.
     */
    private void runPump() {
        try {
            while (true) {
                if (this.stopRequested) {
                    return;
                }
                // Before the download is done a failed init is not final; the loop waits 400 ms
                // and tries again, with no tick while there is no muxer.
                if (!this.muxerStarted && !this.tryInitMuxer()) {
                    if (this.failed) {
                        return;
                    }
                    try {
                        Thread.sleep(400L);
                    } catch (Throwable t) {
                    }
                    continue;
                }
                // tick returns true when it wrote at least one sample or finished the output. Only
                // when it returns false does the loop wait: 200 ms after the download is done and
                // 500 ms before.
                boolean progressed = this.tick();
                if (this.failed) {
                    return;
                }
                if (this.stopRequested) {
                    return;
                }
                if (this.drained) {
                    return;
                }
                if (!progressed) {
                    try {
                        Thread.sleep(this.downloadDone ? 200L : 500L);
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
            // An unexpected error here is final whatever the download state.
            this.failed = true;
        } finally {
            try {
                if (this.muxer != null && !this.muxerReleased) {
                    this.muxer.release();
                }
            } catch (Throwable t1) {
            }
            this.muxerReleased = true;
            try {
                if (this.pfdHeld != null) {
                    this.pfdHeld.close();
                }
            } catch (Throwable t1) {
            }
            this.pfdHeld = null;
            this.closeExtractors();
        }
    }

    /**
     * Opens the extractors if needed and starts a muxer over both track formats. It picks the
     * output in three stages, each tried only when the one before fails: a pipelined file in
     * internal storage copied into a new MediaStore entry, a write straight into a new entry, and
     * a plain temp file. Any error, including one from the last stage, closes the extractors and
     * returns false. That counts as failure only after the download is done; before then runPump
     * retries in 400 ms.
     */
    private boolean tryInitMuxer() {
        try {
            if (!this.extractorsOpen) {
                this.openExtractors();
            }
            MediaFormat vfmt = this.videoEx.getTrackFormat(this.videoTrackIdx);
            MediaFormat afmt = this.audioEx.getTrackFormat(this.audioTrackIdx);
            String vMime = vfmt.getString(MediaFormat.KEY_MIME);
            String aMime = afmt.getString(MediaFormat.KEY_MIME);
            if (vMime == null || aMime == null) {
                throw new Exception("mime missing");
            }
            // The output is WebM only when the video MIME contains vp9 and the audio MIME contains
            // opus; every other pair goes into MP4. A WebM output named "clip.mp4" becomes
            // "clip.webm", and other names are kept.
            boolean isWebm = vMime.contains("vp9") && aMime.contains("opus");
            String outName = this.outputName;
            if (isWebm && outName.endsWith(".mp4")) {
                outName = outName.substring(0, outName.length() - 4) + ".webm";
            }
            int container = isWebm ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            String relMime = isWebm ? "video/webm" : "video/mp4";
            File internalDir = null;
            try {
                internalDir = this.internalMuxDirIfRoom();
            } catch (Throwable t) {
            }
            // Preferred: mux into internal storage and copy into the MediaStore entry as it grows.
            if (internalDir != null) {
                MediaMuxer m = null;
                Uri entry = null;
                ParcelFileDescriptor pfd = null;
                try {
                    // The temp name comes from the hash of the output name, and any file already
                    // at that path is deleted first.
                    File f = new File(internalDir, "mux_" + Math.abs(this.outputName.hashCode()) + ".pipe" + (isWebm ? ".webm" : ".mp4"));
                    if (f.exists()) {
                        try {
                            f.delete();
                        } catch (Throwable t) {
                        }
                    }
                    // insertEntry marks the entry pending on Android 10 and later. It is opened
                    // read-write here; if opening fails, the entry is deleted and this stage gives
                    // up.
                    entry = this.insertEntry(outName, relMime);
                    if (entry != null) {
                        try {
                            pfd = this.appContext.getContentResolver().openFileDescriptor(entry, "rw");
                        } catch (Throwable t) {
                            try {
                                this.appContext.getContentResolver().delete(entry, null, null);
                            } catch (Throwable e) {
                            }
                            entry = null;
                            pfd = null;
                        }
                    }
                    if (entry != null && pfd != null) {
                        m = new MediaMuxer(f.getAbsolutePath(), container);
                        int vTrack = m.addTrack(vfmt);
                        int aTrack = m.addTrack(afmt);
                        m.start();
                        // Fields are set only after m.start() succeeds, so a throw leaves them
                        // unchanged and the catch below releases what this stage made.
                        this.muxer = m;
                        this.outVideo = vTrack;
                        this.outAudio = aTrack;
                        this.directMode = false;
                        this.pipelined = true;
                        this.tempOutput = f;
                        this.pendingEntry = entry;
                        this.copyPfd = pfd;
                        this.webmFlag = isWebm;
                        this.finalName = outName;
                        this.finalMime = relMime;
                        this.muxerStarted = true;
                        try {
                            // The entry URI is stored under pipeEntryUri in the vd_merge
                            // preferences; abandonCopyTarget and cleanupPartial remove it.
                            this.appContext.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).edit().putString("pipeEntryUri", entry.toString()).apply();
                        } catch (Throwable t) {
                        }
                        this.startCopyPump();
                        return true;
                    }
                    // Reached when the entry or its descriptor is missing; whichever of them
                    // exists is closed or deleted.
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Throwable t) {
                        }
                    }
                    if (entry != null) {
                        try {
                            this.appContext.getContentResolver().delete(entry, null, null);
                        } catch (Throwable t) {
                        }
                    }
                } catch (Throwable t) {
                    try {
                        if (m != null) {
                            try {
                                m.release();
                            } catch (Throwable e) {
                            }
                        }
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (Throwable e) {
                            }
                        }
                        if (entry != null) {
                            try {
                                this.appContext.getContentResolver().delete(entry, null, null);
                            } catch (Throwable e) {
                            }
                        }
                        try {
                            new File(internalDir, "mux_" + Math.abs(this.outputName.hashCode()) + ".pipe" + (isWebm ? ".webm" : ".mp4")).delete();
                        } catch (Throwable e) {
                        }
                    } catch (Throwable ct) {
                    }
                }
            }
            // Clears the pipelined fields before the later stages, none of which sets them.
            this.copyPfd = null;
            this.pendingEntry = null;
            this.tempOutput = null;
            this.pipelined = false;
            // Next: mux straight into the MediaStore entry through its /proc fd path.
            Uri entry = this.insertEntry(outName, relMime);
            ParcelFileDescriptor pfd = null;
            String procPath = null;
            if (entry != null) {
                try {
                    // Opens the entry write-only and reads the /proc/self/fd link to get a path
                    // MediaMuxer can open by name. If the link can't be read, the descriptor is
                    // closed and this stage is skipped.
                    pfd = this.appContext.getContentResolver().openFileDescriptor(entry, "w");
                } catch (Throwable t) {
                }
                if (pfd != null) {
                    try {
                        procPath = Os.readlink("/proc/self/fd/" + pfd.getFd());
                    } catch (Throwable t) {
                        procPath = null;
                        try {
                            pfd.close();
                        } catch (Throwable e) {
                        }
                        pfd = null;
                    }
                }
            }
            if (entry != null && procPath != null && !procPath.isEmpty()) {
                MediaMuxer m = null;
                try {
                    m = new MediaMuxer(procPath, container);
                    int vTrack = m.addTrack(vfmt);
                    int aTrack = m.addTrack(afmt);
                    m.start();
                    this.muxer = m;
                    this.outVideo = vTrack;
                    this.outAudio = aTrack;
                    this.directMode = true;
                    this.pendingEntry = entry;
                    // The descriptor is kept in pfdHeld until the muxer is released.
                    this.pfdHeld = pfd;
                    this.webmFlag = isWebm;
                    this.finalName = outName;
                    this.finalMime = relMime;
                    this.muxerStarted = true;
                    try {
                        this.appContext.getSharedPreferences("vd_merge", Context.MODE_PRIVATE).edit().putString("pipeEntryUri", entry.toString()).apply();
                    } catch (Throwable t) {
                    }
                    return true;
                } catch (Throwable t) {
                    try {
                        if (m != null) {
                            try {
                                m.release();
                            } catch (Throwable e) {
                            }
                        }
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (Throwable e) {
                            }
                        }
                        try {
                            this.appContext.getContentResolver().delete(entry, null, null);
                        } catch (Throwable e) {
                        }
                    } catch (Throwable ct) {
                    }
                }
            } else {
                // No usable path was found, so the entry and any descriptor from this stage are
                // removed.
                try {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (entry != null) {
                        try {
                            this.appContext.getContentResolver().delete(entry, null, null);
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable ct) {
                }
            }
            // Last resort: mux into a plain temp file.
            File muxDir = this.chooseMuxDir();
            if (!muxDir.exists()) {
                try {
                    muxDir.mkdirs();
                } catch (Throwable t) {
                }
            }
            File tmp = new File(muxDir, "mux_" + Math.abs(this.outputName.hashCode()) + ".pipe" + (isWebm ? ".webm" : ".mp4"));
            if (tmp.exists()) {
                try {
                    tmp.delete();
                } catch (Throwable t) {
                }
            }
            MediaMuxer m = new MediaMuxer(tmp.getAbsolutePath(), container);
            int vTrack = m.addTrack(vfmt);
            int aTrack = m.addTrack(afmt);
            m.start();
            this.muxer = m;
            this.outVideo = vTrack;
            this.outAudio = aTrack;
            this.directMode = false;
            this.tempOutput = tmp;
            this.webmFlag = isWebm;
            this.finalName = outName;
            this.finalMime = relMime;
            this.muxerStarted = true;
            return true;
        } catch (Throwable t) {
            this.closeExtractors();
            if (this.downloadDone) {
                this.failed = true;
            }
            return false;
        }
    }

    /**
     * One pump step. It reopens the extractors if needed, skips samples already muxed, then writes
     * samples in time order until a track has no sample ready, a sample would cross the download
     * limit, or both tracks end. After both tracks end, it stops and releases the muxer, closes
     * the direct-mode descriptor, sets drained and returns true; otherwise it returns whether
     * anything was written. Errors return false and count as failure only after the download is
     * done.
     */
    private boolean tick() {
        long vMargin;
        long aMargin;
        this.touchActivity();
        if (!this.extractorsOpen || this.videoEx == null || this.audioEx == null) {
            try {
                this.openExtractors();
            } catch (Throwable t) {
                this.closeExtractors();
                if (this.downloadDone) {
                    this.failed = true;
                }
                return false;
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            // Freshly opened extractors: skip past samples that were already muxed.
            if (this.needsSeek) {
                long t;
                // Seeking to the previous sync sample lands at or before the watermark, and the
                // loop then advances past every sample not later than it. With a watermark of
                // 2,000,000 µs and sync samples at 0 and 1,500,000, the seek goes to 1,500,000 and
                // stops at the first sample after 2,000,000.
                if (this.videoWatermark >= 0) {
                    try {
                        this.videoEx.seekTo(this.videoWatermark, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    } catch (Throwable tt) {
                    }
                    while (true) {
                        try {
                            t = this.videoEx.getSampleTime();
                        } catch (Throwable tt) {
                            t = -1L;
                        }
                        if (t >= 0 && t <= this.videoWatermark) {
                            try {
                                this.videoEx.advance();
                                continue;
                            } catch (Throwable tt2) {
                            }
                        }
                        break;
                    }
                }
                if (this.audioWatermark >= 0) {
                    try {
                        this.audioEx.seekTo(this.audioWatermark, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    } catch (Throwable tt) {
                    }
                    while (true) {
                        try {
                            t = this.audioEx.getSampleTime();
                        } catch (Throwable tt) {
                            t = -1L;
                        }
                        if (t >= 0 && t <= this.audioWatermark) {
                            try {
                                this.audioEx.advance();
                                continue;
                            } catch (Throwable tt2) {
                            }
                        }
                        break;
                    }
                }
                this.needsSeek = false;
            }
            if (this.videoBuf == null) {
                this.videoBuf = newSampleBuffer(4 * 1024 * 1024);
            }
            if (this.audioBuf == null) {
                this.audioBuf = newSampleBuffer(4 * 1024 * 1024);
            }
            // Each limit is the byte length of the finished parts at the start of the file, read
            // once per tick; after the download is done there is no limit.
            long vLimit = this.downloadDone ? Long.MAX_VALUE : this.contiguousPrefix(this.videoFile, this.videoGoogle);
            long aLimit = this.downloadDone ? Long.MAX_VALUE : this.contiguousPrefix(this.audioFile, this.audioGoogle);
            boolean writtenAny = false;
            boolean vEOF = false;
            boolean aEOF = false;
            long vTime = this.safeSampleTime(this.videoEx);
            long aTime = this.safeSampleTime(this.audioEx);
            int n = 0;
            // Video is taken when its time is not later than audio's, so ties go to video. An
            // ended track's time is Long.MAX_VALUE, so from then on only the other track is read.
            while (!vEOF || !aEOF) {
                if (this.stopRequested) {
                    return false;
                }
                // Before the download is done, a missing current sample means more data is needed,
                // so the tick ends and the extractor keeps its place. After the download is done,
                // it means the track has ended.
                if (!vEOF && vTime < 0) {
                    if (this.downloadDone) {
                        vEOF = true;
                        vTime = Long.MAX_VALUE;
                        continue;
                    } else {
                        return writtenAny;
                    }
                }
                if (!aEOF && aTime < 0) {
                    if (this.downloadDone) {
                        aEOF = true;
                        aTime = Long.MAX_VALUE;
                        continue;
                    } else {
                        return writtenAny;
                    }
                }
                if (vTime <= aTime && !vEOF) {
                    int sz;
                    try {
                        sz = this.readSampleVideo();
                    } catch (Throwable t) {
                        if (this.downloadDone) {
                            this.failed = true;
                        }
                        return false;
                    }
                    if (sz < 0) {
                        if (this.downloadDone) {
                            vEOF = true;
                            vTime = Long.MAX_VALUE;
                        } else {
                            return writtenAny;
                        }
                    } else {
                        try {
                            // While downloading, stay clear of the end of the contiguous downloaded prefix.
                            vMargin = this.downloadDone ? 1048576L : Math.max(1048576L, this.videoMuxed / 20L);
                            if (!this.downloadDone) {
                                // With 30,000,000 video bytes muxed, the margin is 1,500,000, so
                                // against a limit of 37,500,000 a sample is written only if the
                                // total after it stays at or below 36,000,000. A sample that
                                // doesn't fit is not advanced past, so the next tick reads it
                                // again.
                                if (this.videoMuxed + sz > vLimit - vMargin) {
                                    return writtenAny;
                                }
                            }
                            // If the first video sample is at 66,733 µs, it is written at 0 and a
                            // later one at 100,100 is written at 33,367; anything earlier than the
                            // first is written at 0.
                            if (this.videoFirst < 0) {
                                this.videoFirst = vTime;
                            }
                            long pts = vTime - this.videoFirst;
                            if (pts < 0) {
                                pts = 0;
                            }
                            info.offset = 0;
                            info.size = sz;
                            info.presentationTimeUs = pts;
                            try {
                                info.flags = this.videoEx.getSampleFlags();
                            } catch (Throwable t) {
                                info.flags = 0;
                            }
                            this.muxer.writeSampleData(this.outVideo, this.videoBuf, info);
                            this.videoMuxed += (long) sz;
                            this.muxedBytes += (long) sz;
                            // The watermark and counters change only after writeSampleData
                            // succeeds.
                            this.videoWatermark = vTime;
                            try {
                                this.videoEx.advance();
                            } catch (Throwable t) {
                                // An advance that throws is treated as the end of this track for
                                // the rest of the tick.
                                vEOF = true;
                            }
                            try {
                                vTime = vEOF ? Long.MAX_VALUE : this.safeSampleTime(this.videoEx);
                            } catch (Throwable tt) {
                            }
                            ++n;
                            // The counter spans both tracks, so a long burst refreshes the
                            // activity time and checks for stop every 256 samples.
                            if (n % 256 == 0) {
                                this.touchActivity();
                                if (this.stopRequested) {
                                    return false;
                                }
                            }
                            writtenAny = true;
                            continue;
                        } catch (Throwable t) {
                            if (this.downloadDone) {
                                this.failed = true;
                            }
                            return false;
                        }
                    }
                }
                // Reached when video was not chosen or its read just hit the end. If audio has
                // also ended, the tick returns, and the next tick, finding no sample on either
                // track, completes the output.
                if (aEOF) {
                    return writtenAny;
                }
                int sz;
                try {
                    sz = this.readSampleAudio();
                } catch (Throwable t) {
                    if (this.downloadDone) {
                        this.failed = true;
                    }
                    return false;
                }
                if (sz < 0) {
                    if (this.downloadDone) {
                        aEOF = true;
                        aTime = Long.MAX_VALUE;
                    } else {
                        return writtenAny;
                    }
                } else {
                    try {
                        // Same margin rule as for video, applied to audio bytes muxed and the
                        // audio limit.
                        aMargin = this.downloadDone ? 1048576L : Math.max(1048576L, this.audioMuxed / 20L);
                        if (!this.downloadDone) {
                            if (this.audioMuxed + sz > aLimit - aMargin) {
                                return writtenAny;
                            }
                        }
                        if (this.audioFirst < 0) {
                            this.audioFirst = aTime;
                        }
                        long pts = aTime - this.audioFirst;
                        if (pts < 0) {
                            pts = 0;
                        }
                        info.offset = 0;
                        info.size = sz;
                        info.presentationTimeUs = pts;
                        try {
                            info.flags = this.audioEx.getSampleFlags();
                        } catch (Throwable t) {
                            info.flags = 0;
                        }
                        this.muxer.writeSampleData(this.outAudio, this.audioBuf, info);
                        this.audioMuxed += (long) sz;
                        this.muxedBytes += (long) sz;
                        this.audioWatermark = aTime;
                        try {
                            this.audioEx.advance();
                        } catch (Throwable t) {
                            aEOF = true;
                        }
                        try {
                            aTime = aEOF ? Long.MAX_VALUE : this.safeSampleTime(this.audioEx);
                        } catch (Throwable tt) {
                        }
                        ++n;
                        if (n % 256 == 0) {
                            this.touchActivity();
                            if (this.stopRequested) {
                                return false;
                            }
                        }
                        writtenAny = true;
                        continue;
                    } catch (Throwable t) {
                        if (this.downloadDone) {
                            this.failed = true;
                        }
                        return false;
                    }
                }
            }
            // Both tracks have ended, which happens only after setDownloadDone. Errors from stop
            // or release are ignored, and drained is still set.
            try {
                this.muxer.stop();
            } catch (Throwable t) {
            }
            try {
                this.muxer.release();
            } catch (Throwable t) {
            }
            this.muxerReleased = true;
            try {
                if (this.pfdHeld != null) {
                    this.pfdHeld.close();
                }
            } catch (Throwable t) {
            }
            this.pfdHeld = null;
            this.drained = true;
            return true;
        } catch (Throwable t) {
            // Closing the extractors here makes the next tick reopen them and continue from the
            // watermarks.
            this.closeExtractors();
            if (this.downloadDone) {
                this.failed = true;
            }
            return false;
        }
    }

    /**
     * Returns -1 on error, the same value MediaExtractor gives when no sample is available, so
     * callers handle both cases alike.
     */
    private long safeSampleTime(MediaExtractor ex) {
        try {
            return ex.getSampleTime();
        } catch (Throwable t) {
            return -1L;
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with prefix, or -1 when none does or
     * the formats can't be read.
     */
    private int selectTrack(MediaExtractor ex, String prefix) {
        try {
            int n = ex.getTrackCount();
            for (int i = 0; i < n; ++i) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith(prefix)) {
                    continue;
                }
                return i;
            }
        } catch (Throwable t) {
            return -1;
        }
        return -1;
    }

    /**
     * Inserts a MediaStore video row with the display name and MIME type. On Android 10 and later
     * the row goes under Movies/VideoDownloader and is marked pending. Any error gives null, which
     * tryInitMuxer treats as that stage being unavailable.
     */
    private Uri insertEntry(String name, String mime) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("_display_name", name);
            cv.put("mime_type", mime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put("relative_path", "Movies/VideoDownloader");
                cv.put("is_pending", 1);
            }
            return this.appContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same space rule as internalMuxDirIfRoom, but it returns tempDir instead of null in every
     * case where the internal folder can't be used.
     */
    private File chooseMuxDir() {
        try {
            File internal = new File(this.appContext.getFilesDir(), "vd_mux");
            long required = this.videoFile.length() + this.audioFile.length() + 64L * 1024 * 1024;
            if (required <= 0) {
                return this.tempDir;
            }
            if (!internal.exists() && !internal.mkdirs()) {
                return this.tempDir;
            }
            long free = 0;
            try {
                free = internal.getUsableSpace();
            } catch (Throwable t) {
            }
            if (free >= required) {
                return internal;
            }
        } catch (Throwable t) {
        }
        return this.tempDir;
    }

    private long contiguousPrefix(File file, boolean googleHost) {
        long len = file.length();
        if (len <= 0) {
            return 0L;
        }
        long partCount = FastDownloader.partCountFor(len, googleHost);
        long partSize = (len + partCount - 1L) / partCount;
        HashSet<Integer> done = new HashSet<>();
        File pf = new File(file.getAbsolutePath() + ".parts");
        if (!pf.exists()) {
            return 0L;
        }
        try {
            byte[] bytes = Files.readAllBytes(pf.toPath());
            String[] tok = new String(bytes, "UTF-8").split(",");
            for (String s : tok) {
                try {
                    if (s.trim().isEmpty()) {
                        continue;
                    }
                    done.add(Integer.parseInt(s.trim()));
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
            return 0L;
        }
        int contiguous = 0;
        try {
            while (done.contains(contiguous)) {
                ++contiguous;
            }
        } catch (Throwable t2) {
            return 0L;
        }
        // Returns how many bytes from the start are covered by finished parts. The value from
        // partCountFor is the divisor, partSize is the rounded-up quotient, and the result is that
        // quotient times the number of finished parts counted from index 0, capped at len. For len
        // 100,000,000 and a divisor of 8, partSize is 12,500,000. With parts 0, 1 and 2 done but not
        // 3, the limit is 37,500,000.
        return Math.min(len, (long) contiguous * partSize);
    }

    /**
     * Sleeps, ignoring interruption.
     */
    private void sleepQuiet(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable t) {
        }
    }
}
