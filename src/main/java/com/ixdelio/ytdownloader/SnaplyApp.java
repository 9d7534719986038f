package com.ixdelio.ytdownloader;

import android.app.Application;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class SnaplyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each startup step has its own try, so one failure does not stop the rest.
        try {
            // Installs a process-wide cookie store that accepts all cookies, but only if none is
            // set yet.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }
        } catch (Throwable ignored) {
        }
        try {
            CrashReporter.install(this);
        } catch (Throwable ignored) {
        }
        try {
            DeviceCapability.init(this);
        } catch (Throwable ignored) {
        }
        try {
            // Runs off the main thread so app startup is not blocked.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    PlaybackCapability.warmUp();
                }
            }).start();
        } catch (Throwable ignored) {
        }
    }
}
