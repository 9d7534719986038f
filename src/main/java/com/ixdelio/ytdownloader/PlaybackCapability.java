package com.ixdelio.ytdownloader;

import android.media.MediaCodecList;

/**
 * Primes the platform codec list once, off the main thread, so later playback queries are fast.
 */
public final class PlaybackCapability {

    private PlaybackCapability() { }

    public static void warmUp() {
        // CrashReporter would end the process on an escaped throw, so every Throwable is swallowed.
        try { new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos(); } catch (Throwable ignored) { }
    }
}
