/*
 * Moves session timer ticks onto a TaskExecutor: onTimerTick stores the seconds and submits this
 * object, and run later hands the stored value to onTimer. A single field holds the value, so a
 * newer tick overwrites it before a pending run reads it.
 */
package app.session;

import app.device.TaskExecutor;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;
import com.seldezo.platform.TaskScheduler;

public abstract class TimerJob implements Runnable, Session.Listener {
	public TimerJob(TaskExecutor scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public void onTimerTick(long seconds) {
		TaskScheduler.getInstance().setStatus("process timer");
		timerValue = seconds;
		scheduler.submit(this);
	}

	@Override
	public void run() {
		onTimer(timerValue);
		TaskScheduler.getInstance().setUserName("process timer");
	}

	@Override
	public void onTimerDone(long seconds) {
		EventDispatcher.dispatch(this, seconds);
	}

	public abstract void onTimer(long seconds);

	private long timerValue;
	private TaskExecutor scheduler;
}
