/*
 * A timer that counts elapsed milliseconds up (type 1) or counts down from a start amount, floored
 * at zero (type 2). It starts stopped: resume starts timing and pause folds the running time into
 * accumulated.
 */
package unnamed;

public final class HudManager
{
	private int type;
	private long accumulated;
	private long startTime;
	private boolean stopped;
	
	private HudManager(int type)
	{
		this.stopped = true;
		this.type = type;
	}
	
	public static final HudManager createStopwatch()
	{
		HudManager timer;
		(timer = new HudManager(1)).accumulated = 0L;
		return timer;
	}
	
	public static final HudManager createCountdown(long time)
	{
		HudManager timer;
		(timer = new HudManager(2)).accumulated = time;
		return timer;
	}
	
	public final void resume()
	{
		this.stopped = false;
		this.startTime = System.currentTimeMillis();
	}
	
	public final void pause()
	{
		this.accumulated = this.getTime();
		this.stopped = true;
	}
	
	/**
	 * While running, each call folds in the time since startTime and then moves startTime to now,
	 * so repeated calls never count the same interval twice.
	 */
	public final long getTime()
	{
		if (this.stopped)
		{
			return this.accumulated;
		}
		long time = System.currentTimeMillis();
		switch (this.type)
		{
			case 1:
			{
				this.accumulated += time - this.startTime;
				break;
			}
			case 2:
			{
				// For example, a countdown of 5000 read 2000 ms after resume gives 3000, and once
				// past zero it stays at 0.
				this.accumulated = Math.max(0L, this.accumulated - (time - this.startTime));
				break;
			}
			default:
				break;
		}
		this.startTime = time;
		return this.accumulated;
	}
}
