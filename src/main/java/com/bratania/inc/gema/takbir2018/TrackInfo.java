package com.bratania.inc.gema.takbir2018;

/**
 * Tags of an audio track; a missing tag is null.
 */
public class TrackInfo {
    public String title, artist, album, year;
}
