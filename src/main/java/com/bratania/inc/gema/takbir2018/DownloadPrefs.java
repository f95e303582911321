package com.bratania.inc.gema.takbir2018;

/**
 * The download settings the cache code reads. The app has no screen that changes them.
 */
public class DownloadPrefs {

    /** Tracks may be downloaded into the cache. */
    public static boolean canDownload() {
        return true;
    }

    /** Downloaded files are kept: a downloaded flag survives only while this is on. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued items do not start downloading by themselves; a download starts on request. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
