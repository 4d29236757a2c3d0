package com.seldezo.platform;

/**
 * The timers and background runner under the name their callers use: the one TimerManager.
 */
public final class TaskScheduler
{
	private TaskScheduler()
	{
	}

	public static TimerManager getInstance()
	{
		return TimerManager.getInstance();
	}

	public static TimerManager get()
	{
		return TimerManager.getInstance();
	}
}
