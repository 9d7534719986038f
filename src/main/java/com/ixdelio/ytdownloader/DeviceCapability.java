/*
 * Classifies the device once into a LOW, MID or HIGH tier from core count, 64-bit support and
 * total RAM, and derives per-tier limits for video height, download parts, buffer size and
 * extraction timeouts. init computes the result with a Context, which is needed to read memory
 * info, and caches it. If get runs before init, it computes without a Context and falls back to
 * the VM heap limit. That result is then kept for the whole process, so a later init has no
 * effect.
 */
package com.ixdelio.ytdownloader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public final class DeviceCapability {

    public enum Tier { LOW, MID, HIGH }

    public final Tier tier;
    public final long totalRamMb;
    public final int cpuCores;
    public final int sdk;
    public final boolean is64Bit;
    public final boolean isLowRam;
    /**
     * True for the LOW tier, or whenever known total RAM is 4096 MB or less. For example, a device
     * with 4096 MB, 8 cores and 64-bit support is MID by tier but still counts as low-end here.
     */
    public final boolean extractionLowEnd;

    public boolean isExtractionLowEnd() { return extractionLowEnd; }

    private DeviceCapability(Tier tier, long totalRamMb, int cpuCores,
                             int sdk, boolean is64Bit, boolean isLowRam) {
        this.tier = tier;
        this.totalRamMb = totalRamMb;
        this.cpuCores = cpuCores;
        this.sdk = sdk;
        this.is64Bit = is64Bit;
        this.isLowRam = isLowRam;
        this.extractionLowEnd = (tier == Tier.LOW)
                || (totalRamMb > 0 && totalRamMb <= 4096L);
    }

    private static volatile DeviceCapability cached;

    /**
     * Double-checked under the class lock on a volatile field, so compute runs at most once across
     * all threads.
     */
    public static void init(Context ctx) {
        if (cached != null) return;
        synchronized (DeviceCapability.class) {
            if (cached != null) return;
            cached = compute(ctx);
        }
    }

    public static DeviceCapability get() {
        DeviceCapability c = cached;
        if (c != null) return c;
        synchronized (DeviceCapability.class) {
            if (cached != null) return cached;
            cached = compute(null);
            return cached;
        }
    }

    private static DeviceCapability compute(Context ctx) {
        int cores = 1;
        try { cores = Math.max(1, Runtime.getRuntime().availableProcessors()); }
        catch (Throwable ignored) { }

        boolean is64 = false;
        try {
            is64 = Build.SUPPORTED_64_BIT_ABIS != null
                    && Build.SUPPORTED_64_BIT_ABIS.length > 0;
        } catch (Throwable ignored) { }

        int sdk = 0;
        try { sdk = Build.VERSION.SDK_INT; } catch (Throwable ignored) { }

        // Stays -1 when there is no Context or the memory query fails, and that selects the
        // heap-based fallback below.
        long totalMb = -1;
        boolean lowRamFlag = false;
        if (ctx != null) {
            try {
                ActivityManager am = (ActivityManager)
                        ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    if (mi.totalMem > 0) totalMb = mi.totalMem / (1024L * 1024L);
                    try { lowRamFlag = am.isLowRamDevice(); } catch (Throwable ignored) { }
                }
            } catch (Throwable ignored) { }
        }

        Tier tier;
        if (totalMb > 0) {
            // Any one weak trait makes the device LOW. HIGH needs all three: 6144 MB or more, 8 or
            // more cores, and 64-bit support. For example, 8192 MB with 6 cores gives MID.
            if (totalMb <= 3072L || cores <= 4 || lowRamFlag) {
                tier = Tier.LOW;
            } else if (totalMb >= 6144L && cores >= 8 && is64) {
                tier = Tier.HIGH;
            } else {
                tier = Tier.MID;
            }
        } else {
            // Total RAM unknown: fall back to the VM heap limit.
            long heapMb = -1;
            try { heapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L); }
            catch (Throwable ignored) { }
            if (cores <= 4 || (heapMb > 0 && heapMb <= 192L)) {
                tier = Tier.LOW;
            } else if (cores >= 8 && is64 && heapMb >= 512L) {
                tier = Tier.HIGH;
            } else {
                tier = Tier.MID;
            }
        }

        return new DeviceCapability(tier, totalMb, cores, sdk, is64, lowRamFlag);
    }

    public int recommendedHeight() {
        if (tier == Tier.LOW)  return 720;
        if (tier == Tier.HIGH) return 2160;
        return 1080;
    }

    public int maxParts() {
        if (tier == Tier.LOW)  return 4;
        if (tier == Tier.MID)  return 8;
        return 16;
    }

    public int bufferBytes() {
        if (tier == Tier.LOW)  return 512 * 1024;
        if (tier == Tier.MID)  return 1024 * 1024;
        return 2048 * 1024;
    }

    /**
     * Tied to extractionLowEnd rather than tier, so any device with 4096 MB or less gets the
     * doubled 150 s deadline.
     */
    public long extractDeadlineMs() {
        return isExtractionLowEnd() ? 150_000L : 75_000L;
    }

    public long webViewRaceDelayMs() {
        return (tier == Tier.LOW) ? 10_000L : 6_000L;
    }

    public String tierName() {
        return (tier == Tier.LOW) ? "LOW" : (tier == Tier.HIGH) ? "HIGH" : "MID";
    }
}
