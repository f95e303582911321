/*
 * Turns milliseconds into minutes and seconds, so 125500 gives "2:05" and negatives give "0:00".
 */
package com.bratania.inc.gema.takbir2018;

import java.util.Locale;

/**
 * Playback times as m:ss.
 */
public class TimeFormatter
{
	public static String format(int ms)
	{
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
