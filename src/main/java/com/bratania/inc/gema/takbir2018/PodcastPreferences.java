package com.bratania.inc.gema.takbir2018;

import android.content.Context;

/**
 * Playback preferences. Streaming is the only playback source there is.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context c)
	{
		return PlayerType.STREAM;
	}
}
