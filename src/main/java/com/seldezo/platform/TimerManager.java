package com.seldezo.platform;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import app.device.BackgroundTask;
import app.device.TaskExecutor;
import app.session.CrashReporter;
import app.session.LongValue;

import com.seldezo.core.LogWriter;
import com.seldezo.core.Session;
import com.seldezo.platform.handler.CallbackHandler;
import com.seldezo.platform.handler.DebugSink;
import com.seldezo.platform.handler.DeferredLog;
import com.seldezo.platform.handler.MessageListener;
import com.seldezo.platform.handler.TimerState;
import com.seldezo.ui.PowerManagerReceiver;

import java.util.HashMap;
import java.util.Map;

// Holds the CPU and Wi-Fi locks and runs timers that are delivered both by a handler message
// on a background looper thread and by an exact alarm.
public class TimerManager implements Session, MessageListener, DebugSink
{
	/**
	 * Single shared instance; creating it starts the background looper thread that owns the timer
	 * handler.
	 */
	private static final TimerManager instance = new TimerManager();

	private CallbackHandler handlerHolder;

	/**
	 * Makes sure only the first failure to release the cpu lock goes to the crash reporter.
	 */
	private static volatile boolean loggedLockError = false;
	private static final String ACTION_TIMER = "TIMER";

	// Handler message codes: a timer is due, a retry of a one-shot timer is due
	private static final int MSG_AT = 1;
	private static final int MSG_ACTION = 2;

	@SuppressLint("UseSparseArrays")
	private final Map<Long, TimerState> timers = new HashMap<>();

	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock cpuLock;
	/**
	 * The cpu wake lock is not reference counted, so this count decides when it is really acquired
	 * (0 to 1) and released (back to 0). It is guarded by the lock object's monitor.
	 */
	private long cpuLockCount;

	private final LongValue eventSink = new LongValue();

	private DeferredLog releaseTask;

	private boolean delayReleases = true;

	/**
	 * Ids come from this counter, incremented under the timers lock, so the first id is 1. 0 never
	 * names a timer and is used as the "no timer" result throughout.
	 */
	private long timerCounter;

	private final Map<String, LongValue> pendingTasks = new HashMap<>();


	public TimerManager()
	{
		looperThread.start();
	}

	@Override
	public long getLastConnectTime()
	{
		synchronized (eventSink)
		{
			return eventSink.getValue();
		}
	}

	@Override
	@SuppressLint("WifiManagerLeak")
	public void connect()
	{
		Context ctx = App.getAppContext();

		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		if (pm != null)
		{
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ctx.getPackageName() + ":cpu");
			if (wl != null) wl.setReferenceCounted(false);
			this.cpuLock = wl;
		}

		WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		{
			WifiManager.WifiLock wl = null;
			try
			{
				wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, ctx.getPackageName() + ":wifi");
			}
			catch (Throwable ignored)
			{
			}
			// The Wi-Fi lock is reference counted: every start() must be matched by a stop()
			// before it is really released.
			if (wl != null) wl.setReferenceCounted(true);
			this.wifiLock = wl;
		}
	}

	@Override
	public void start()
	{
		WifiManager.WifiLock wl = this.wifiLock;
		if (wl == null) return;

		try
		{
			wl.acquire();
		}
		catch (Throwable e)
		{
			App.getCoreSettings().logDebug("(POWER) Failed to acquire wifi lock");
		}
	}

	@Override
	public void stop()
	{
		WifiManager.WifiLock wl = this.wifiLock;
		if (wl == null) return;

		try
		{
			wl.release();
		}
		catch (Throwable e)
		{
			App.getCoreSettings().logDebug("(POWER) Failed to release wifi lock");
		}
	}

	@Override
	public void disconnect()
	{
		Object[] list;
		// Snapshot and clear under the lock, then cancel alarms outside it. Handler messages
		// already queued stay, but they find no entry in timers and are ignored.
		synchronized (timers)
		{
			list = timers.entrySet().toArray();
			timers.clear();
		}
		int len = list.length;
		if (len > 0)
		{
			App.getCoreSettings().logWarning("(POWER) Stopping all timers (" + len + ")");
			for (Object obj : list)
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>)obj;
				Object value = e.getValue();
				TimerState ts = (TimerState)value;
				cancelAlarm(ts);
			}
		}
	}

	@Override
	public long scheduleTask(long delay, long retry, Session.Listener listener, String info)
	{
		// Returns 0 when nothing was scheduled. Otherwise it returns the value scheduleAlarm puts
		// in the alarm URI and parseTimerId reads back as the key into timers, so callers use it
		// as the handle for isPending.
		if ((delay <= 0) || (listener == null)) return 0;
		TimerState hs = startTimer(false, delay, retry, listener, info);
		return hs.getDeadline();
	}

	@Override
	@SuppressLint("WakelockTimeout")
	public void setStatus(String info)
	{
		PowerManager.WakeLock l = this.cpuLock;
		if (l == null) return;

		try
		{
			synchronized (l)
			{
				if (cpuLockCount == 0) l.acquire();
				cpuLockCount++;
			}
		}
		catch (Throwable t)
		{
			App.getCoreSettings().logError("(POWER) Failed to acquire cpu lock", t);
		}
	}

	@Override
	public void logDebug(String info)
	{
		PowerManager.WakeLock l = this.cpuLock;
		if (l == null) return;

		try
		{
			synchronized (l)
			{
				cpuLockCount--;
				if (cpuLockCount == 0) l.release();
			}
		}
		catch (Throwable e)
		{
			App.getCoreSettings().logError("(POWER) Failed to release cpu lock", e);
			if (loggedLockError == false)
			{
				loggedLockError = true;
				CrashReporter.recordException2(e);
			}
		}
	}

	public void setDelayReleases(boolean enabled)
	{
		delayReleases = enabled;
	}

	@Override
	public void setUserName(String info)
	{
		PowerManager.WakeLock l = this.cpuLock;
		if (l == null)
		{
			return;
		}

		if (delayReleases)
		{
			// Releases are batched and run a second later
			DeferredLog task = this.releaseTask;
			// A new batch is posted to run after 1000 ms when none exists or the current one no
			// longer takes entries.
			if ((task == null) || (task.enqueue(info) == false))
			{
				DeferredLog newTask = new DeferredLog(info, this);
				getHandler().postDelayed(newTask, 1000);
				releaseTask = newTask;
			}
		}
		else
		{
			logDebug(info);
		}
	}

	@Override
	public long scheduleCall(long delay, Session.Listener listener, String info)
	{
		if ((delay <= 0) || (listener == null)) return 0;
		TimerState hs = startTimer(true, delay, 0, listener, info);
		return hs.getDeadline();
	}

	@Override
	public void execute(Action action, String info)
	{
		new AsyncActionTask(info, eventSink, action).start();
	}

	@Override
	public TaskExecutor getState()
	{
		return handlerHolder;
	}

	@Override
	public boolean isPending(long tagID)
	{
		TimerState timerState;
		synchronized (timers)
		{
			// Removes and cancels the timer. Returns false when the id is unknown, already fired
			// as a one-shot, or already cancelled.
			timerState = timers.remove(tagID);
		}
		if (timerState == null) return false;

		timerState.reset();
		cancelAlarm(timerState);

		return true;
	}

	@Override
	public void onMessage(Message msg)
	{
		Intent intent = (Intent)msg.obj;
		if (intent == null) return;

		long tagID = parseTimerId(intent);
		if (tagID == 0) return;

		switch (msg.what)
		{
			case MSG_AT:
				onTimerFired(tagID, intent);
				break;

			case MSG_ACTION:
				TimerState timer;
				synchronized (timers)
				{
					timer = timers.get(tagID);
					if (timer == null) return;
				}

				// Retries repeat only while the timer is still in the map. Once it fires or is
				// cancelled, the next retry message finds nothing and the chain stops.
				long delay = timer.getInterval();
				Session.Listener listener = timer.getCallback();
				if ((listener == null) || (delay < 1)) return;

				// Schedule the next retry before running this one
				long nextRetryDelay = timer.getInterval();
				Handler handler = getHandler();
				if (nextRetryDelay > 0) handler.sendMessageDelayed(handler.obtainMessage(MSG_ACTION, intent), nextRetryDelay);

				// The listener runs on its own thread so it never blocks the looper thread.
				new TimerTickTask(timer.getTag(), false, eventSink, tagID, listener).start();
				break;
		}
	}

	public void onAlarmIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		if (ACTION_TIMER.equals(intent.getAction()) == false)
		{
			// if this is not a timer, exit
			return;
		}

		long tagID = parseTimerId(intent);
		if (tagID == 0)
		{
			return;
		}

		onTimerFired(tagID, intent);
	}

	private TimerState startTimer(boolean repeating, long delay, long retry, Session.Listener listener, String info)
	{
		TimerState hs;
		synchronized (timers)
		{
			timerCounter++;
			hs = new TimerState(listener, info, repeating, delay, retry, timerCounter);
			timers.put(timerCounter, hs);
		}

		Handler h = getHandler();
		scheduleAlarm(hs);
		// Retries apply only to one-shot timers whose retry period is shorter than the delay. For
		// example, delay 10000 ms with retry 3000 ms gives a first retry at 3000 ms; later ones
		// follow getInterval().
		if ((repeating == false) && (retry > 0) && (retry < delay)) h.sendMessageDelayed(h.obtainMessage(MSG_ACTION, hs.getIntent()), retry);
		return hs;
	}

	private void onTimerFired(long tagID, Intent intent)
	{
		TimerState ts;
		synchronized (timers)
		{
			ts = timers.get(tagID);
			if (ts == null) return;

			// A one-shot timer is removed on its first delivery, so the other delivery (alarm or
			// handler) finds nothing.
			if (ts.isRepeating() == false)
			{
				Long k = tagID;
				timers.remove(k);
			}
			else
			{
				// A repeating timer fires both by alarm and by handler message; the counter
				// makes sure that only the first delivery of each round is handled
				long counter = intent.getLongExtra("counter", 0);
				if (ts.matchesCount(counter) == false) return;

				// Advancing the count makes the other delivery of this round fail the counter
				// check.
				ts.increment();
			}
		}

		// Scheduled after the increment so the new intent carries the next count.
		if (ts.isRepeating()) scheduleAlarm(ts);

		// A repeating timer ticks on each round. A one-shot timer is done; when it had no retry
		// ticks, its firing is also its tick. A listener acts on the call it needs and hands the
		// other to EventDispatcher.
		if (ts.isRepeating() || ts.getInterval() <= 0) new TimerTickTask(ts.getTag(), false, eventSink, tagID, ts.getCallback()).start();
		if (ts.isRepeating() == false) new TimerDoneTask(ts.getTag(), false, eventSink, tagID, ts.getCallback()).start();
	}

	private final BackgroundTask looperThread = new BackgroundTask("bk thread")
	{
		@Override
		protected void doWork()
		{
			Looper.prepare();
			// handlerHolder is set and waiters are notified under the same monitor getHandler()
			// checks, so a caller cannot miss the notification.
			synchronized (TimerManager.this.looperThread)
			{
				handlerHolder = new CallbackHandler(TimerManager.this);
				// Wake up callers waiting in getHandler()
				try
				{
					TimerManager.this.looperThread.notifyAll();
				}
				catch (Throwable t)
				{
					// Nothing to do
				}
			}
			Looper.loop();
		}
	};

	public static TimerManager getInstance()
	{
		return instance;
	}

	public static TimerManager get()
	{
		return instance;
	}

	/**
	 * Runs tasks on the timers' background looper thread.
	 */
	public TaskExecutor getBackgroundRunner()
	{
		getHandler();
		return handlerHolder;
	}

	/**
	 * Stops the timer with this id; the same as isPending, which removes and cancels it.
	 */
	@Override
	public boolean cancelTask(long tagID)
	{
		return isPending(tagID);
	}

	private Handler getHandler()
	{
		CallbackHandler h = handlerHolder;
		// Blocks until the looper thread has created the handler.
		if (h == null)
		{
			synchronized (looperThread)
			{
				while (handlerHolder == null)
				{
					try
					{
						looperThread.wait();
					}
					catch (Throwable t)
					{
						// Nothing to do
					}
				}
				h = handlerHolder;
			}
		}
		return h.getHandler();
	}

	private long parseTimerId(Intent intent)
	{
		Uri uri = intent.getData();
		// Returns 0 ("not a timer") when the data URI, its scheme or its host is missing, or when
		// the host is not a number.
		if (uri == null) return 0;
		String authority = uri.getScheme();
		String sid = uri.getHost();
		if (StringUtils.isEmpty(authority) || StringUtils.isEmpty(sid)) return 0;

		try
		{
			return Long.parseLong(sid);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private void scheduleAlarm(TimerState timer)
	{
		// Each round builds a new intent. The URI keeps intents of different timers distinct for
		// PendingIntent matching; the counter extra takes no part in that matching.
		Uri uri = Uri.parse("id://" + timer.getDeadline());
		Intent intent = new Intent(ACTION_TIMER, uri);
		intent.setClass(App.getAppContext(), PowerManagerReceiver.class);
		if (timer.isRepeating()) intent.putExtra("counter", timer.getCount());
		timer.setIntent(intent);

		// The timer is delivered through the handler as well as through the alarm
		Handler handler = getHandler();
		// The handler message is sent before the alarm is set, so the timer still fires through
		// the handler if the pending intent or the alarm below fails.
		handler.sendMessageDelayed(handler.obtainMessage(TimerManager.MSG_AT, intent), timer.getDelay());

		PendingIntent pi;
		try
		{
			pi = PendingIntent.getBroadcast(App.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		catch (Throwable t)
		{
			App.getCoreSettings().logDebug("(POWER) Failed to get a pending intent for a timer " + timer.getTag());
			return;
		}

		Throwable error;
		try
		{
			AlarmManager am = (AlarmManager)App.getAppContext().getSystemService(Context.ALARM_SERVICE);
			// Elapsed real time ignores wall-clock changes. The wakeup type and AllowWhileIdle let
			// the alarm fire while the device sleeps or is idle.
			AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timer.getDelay(), pi);
			return;
		}
		catch (SecurityException e)
		{
			// Security and null-pointer failures are only logged; the timer then relies on the
			// handler message alone.
			error = e;
		}
		catch (NullPointerException npe)
		{
			error = npe;
		}
		catch (IllegalStateException ise)
		{
			// Log the tags of all timers and rethrow
			LogWriter log = App.getCoreSettings();
			StringBuilder tags = new StringBuilder();
			synchronized (timers)
			{
				for (TimerState ts : timers.values())
				{
					if (tags.length() > 0) tags.append(", ");
					tags.append(ts.getTag());
				}
			}
			log.logError("(TIMER) Unable to start timer (" + tags.toString() + ")", ise);
			throw ise;
		}

		App.getCoreSettings().logError("(TIMER) Unable to start timer " + timer.getTag(), error);
	}

	private void cancelAlarm(TimerState timerState)
	{
		if (timerState == null) return;
		Intent intent = timerState.getIntent();
		if (intent == null) return;

		try
		{
			AlarmManager am = (AlarmManager)App.getAppContext().getSystemService(Context.ALARM_SERVICE);
			// Rebuilt from the stored intent with the same request code, so it matches
			// the PendingIntent the alarm was set with.
			PendingIntent pi = PendingIntent.getBroadcast(App.getAppContext(), 0, intent, 0);
			am.cancel(pi);
		}
		catch (Throwable t)
		{
			// Nothing to do
		}
	}
}
