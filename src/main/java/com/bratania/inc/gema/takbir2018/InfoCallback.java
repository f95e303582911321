package com.bratania.inc.gema.takbir2018;

/**
 * Receives the tags of a track, on the main thread; null when there are none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
