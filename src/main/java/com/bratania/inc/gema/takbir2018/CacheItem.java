package com.bratania.inc.gema.takbir2018;

/**
 * One record of the audio cache map, kept per uri: its download or play status, whether its file
 * is downloaded, where that file is, and the saved play position.
 */
public class CacheItem {
    /**
     * NONE to ERROR are set by AudioCacheService; PLAYING to PAUSED by the screens' cache passes.
     * Statuses go into broadcasts and the saved index by name: never rename a constant.
     */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean downloaded;
    public Status status = Status.NONE;
    String filePath = "";
    int progress;

    /** The record of a uri the map does not hold; never null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
