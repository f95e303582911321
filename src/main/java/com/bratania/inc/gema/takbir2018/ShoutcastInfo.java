package com.bratania.inc.gema.takbir2018;

/**
 * Statistics of a SHOUTcast stream; empty() is the one instance that stands for none.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** status != 0: the stream is online. */
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
