/*
 * Runs runTask, catching any throwable so it is logged and sent to the crash reporter rather than
 * propagated.
 */
package com.seldezo.platform;

import app.session.CrashReporter;

import com.seldezo.client.core.LogKt;

public abstract class CrashSafeTask implements Runnable
{
	public abstract void runTask();

	@Override
	public void run()
	{
		try
		{
			runTask();
		}
		catch (Throwable t)
		{
			LogKt.logError("Caught uncrashable throwable", t);
			CrashReporter.recordException2(t);
		}
	}
}
