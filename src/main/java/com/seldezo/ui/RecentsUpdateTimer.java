/*
 * Schedules a one-shot refresh of a recents view from the age of a timestamped source.
 * setTimeSource gets a delay from RetentionIntervals, rounds the fire time up to a whole second of
 * elapsed realtime, and queues processTimer on TimerManager, which books a task and records its
 * handle. When that task ticks, onTimerTick clears the state and submits the weakly held
 * listener's onUpdate. After construction, the shared fields change only while lock is held, and
 * the listener is invoked outside it.
 */
package com.seldezo.ui;

import android.os.SystemClock;

import app.chat.item.RetentionIntervals;
import app.device.Clock;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.TimerManager;
import contact.Timestamped;

import java.lang.ref.WeakReference;

public class RecentsUpdateTimer implements Session.Listener {
    public interface RecentsListener {
        void onUpdate();
    }

    /**
     * The argument is not used. A handle of -1 means no task is booked.
     */
    public RecentsUpdateTimer(boolean ignored) {
        timerHandle = -1L;
        lock = new Object();
    }

    /**
     * A weak reference, so this timer does not keep the listener reachable.
     */
    private WeakReference<RecentsListener> listener;
    private Timestamped timeSource;
    /**
     * Pending fire time in elapsedRealtime milliseconds, 0 when none is waiting for processTimer.
     */
    private long nextFireTime;
    /**
     * Fire time of the task already booked, so the same time is not booked twice.
     */
    private long lastFireTime;
    /**
     * Handle of the booked TimerManager task, or -1.
     */
    private long timerHandle;
    private final Object lock;

    private void scheduleUpdate() {
        // This is called from within lock
        long newFireTime = 0L;
        Timestamped timeSource = this.timeSource;
        if (null != timeSource) {
            long now = Clock.getBaseTime();
            long recentsDeltaMs = RetentionIntervals.INSTANCE.getRefreshDelay(now - timeSource.getTimestamp());
            // Rounds up to the next whole second. Elapsed 12,345 ms plus a 30,000 ms delay gives
            // 42,345, and (42,345 + 999) / 1000 * 1000 = 43,000.
            newFireTime = ((SystemClock.elapsedRealtime() + recentsDeltaMs) + 999) / 1000 * 1000;
        }
        if (newFireTime == 0L) {
            // This timer is no longer needed
            cancelTimer();
        } else if (newFireTime != nextFireTime && newFireTime != lastFireTime) {
            if (timerHandle != -1L) {
                // Cancel the already scheduled timer and replace it
                cancelTimer();
            }
            // Read before the overwrite. If a task was booked, cancelTimer has just zeroed
            // nextFireTime, so a new processTimer run is queued. A nonzero value means a run is
            // still queued and will read the new time.
            boolean haveTimer = nextFireTime != 0L;
            nextFireTime = newFireTime;
            if (!haveTimer) {
                // Need to create a new timer
                TimerManager.getInstance().execute(this::processTimer, "start recents timer");
            }
        }
    }

    private void cancelTimer() {
        // This is called from within lock
        long handle = timerHandle;
        timerHandle = -1L;
        if (handle != -1L) {
            TimerManager.getInstance().execute(new ClearSessionCallback(handle), "stop recents timer");
        }
        nextFireTime = 0L;
        lastFireTime = 0L;
    }

    @Override
    public void onTimerTick(long timerId) {
        RecentsListener currentListener = null;
        synchronized (lock) {
            // A tick carrying an old handle is ignored. processTimer calls this with -1 when the
            // time has already passed.
            if (timerHandle == timerId || timerHandle == -1L) {
                // This is this timer, or any timer
                timerHandle = -1L;
                nextFireTime = 0L;
                lastFireTime = 0L;
                if (null != timeSource) {
                    WeakReference<RecentsListener> listener = this.listener;
                    currentListener = (null != listener) ? listener.get() : null;
                }
            }
        }
        // The listener is looked up under lock but submitted after the lock is released.
        if (null != currentListener) {
            RecentsListener finalListener = currentListener;
            com.seldezo.platform.TimerManager.getInstance().getState().submit(
                    () -> finalListener.onUpdate());
        }
    }

    @Override
    public void onTimerDone(long retryTimerHandle) {
        EventDispatcher.dispatch(this, retryTimerHandle);
    }

    public void processTimer() {
        // Repeats until the fire time is either invoked at once or booked while it is still
        // current. A nextFireTime of 0 means there is nothing to do.
        while (true) {
            long delay = 0L;
            long fireTime;
            boolean invoke = false;
            synchronized (lock) {
                if (nextFireTime == 0L) {
                    break;
                }
                long now = SystemClock.elapsedRealtime();
                fireTime = nextFireTime;
                if (fireTime <= now) {
                    nextFireTime = 0L;
                    invoke = true;
                } else {
                    delay = fireTime - now;
                }
            }
            if (invoke) {
                // Fire callback
                onTimerTick(-1L);
                break;
            }

            // Booked 20 ms past the target. For example, a 43,000 target seen at 42,990 books a 30
            // ms task.
            long nextHandle = TimerManager.getInstance().scheduleTask(
                    delay + 20L, 0L, this,
                    "recents update timer");
            boolean exit = false;
            synchronized (lock) {
                // The time may have been changed, or may have passed, while scheduleTask ran
                // without the lock.
                if (fireTime == nextFireTime && fireTime > SystemClock.elapsedRealtime()) {
                    timerHandle = nextHandle;
                    nextFireTime = 0L;
                    lastFireTime = fireTime;
                    exit = true;
                }
            }
            if (exit) {
                break;
            }
            // The fire time changed while scheduling: drop this timer and try again
            TimerManager.getInstance().cancelTask(nextHandle);
        }
    }

    public void setListener(RecentsListener listener) {
        synchronized (lock) {
            // Held weakly. If the listener is collected, onTimerTick finds null and calls nothing.
            this.listener = new WeakReference<>(listener);
        }
    }

    public void setTimeSource(Timestamped ts) {
        synchronized (lock) {
            this.timeSource = ts;
            // Null cancels any pending refresh; otherwise the delay is recomputed from the new
            // timestamp.
            if (null == ts) {
                cancelTimer();
            } else {
                scheduleUpdate();
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            // With no source and no listener, a late tick still clears state but calls nothing.
            this.timeSource = null;
            this.listener = null;
            cancelTimer();
        }
    }
}
