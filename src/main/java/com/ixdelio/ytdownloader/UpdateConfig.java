/*
 * Holds the address of the version manifest that the update check fetches.
 */
package com.ixdelio.ytdownloader;

public final class UpdateConfig {
    public static final String UPDATE_URL = "https://app-updates.example/version.json";
    private UpdateConfig() {}
}
