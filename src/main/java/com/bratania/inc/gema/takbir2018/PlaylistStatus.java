package com.bratania.inc.gema.takbir2018;

/**
 * The playlist managers' progress. Stored in shared preferences and in the STATUS extra by
 * name, so a constant must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_SAVING, SAVED
}
