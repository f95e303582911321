package com.bratania.inc.gema.takbir2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop (the paused-time
 * blink).
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};
	
	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}
	
	public void start()
	{
		if (running) return;
		
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}
	
	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
