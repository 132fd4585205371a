package com.evbevik.utils;

/**
 * The SecureRandom fixes for Android 4.1 to 4.3 (API 16 to 18). The app needs API 24 or later,
 * where the platform's SecureRandom is sound, so there is nothing left to apply.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * Does nothing, so calling it has no effect on any supported API level.
     */
    public static void apply() {
    }
}
