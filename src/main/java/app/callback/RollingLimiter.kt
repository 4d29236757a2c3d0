package app.callback

import android.os.SystemClock
import androidx.annotation.CallSuper
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import com.seldezo.core.EventDispatcher
import com.seldezo.core.Session

abstract class RollingLimiter (
	private val powerManager: Session,
	private val maxEvents: Int,
	private val windowMs: Long,
	defaltValue: HealthAspect,
	private val resetMs: Long = windowMs,
	private val immediate: Boolean = false
) : ValueStateSource(defaltValue), Session.Listener {
	override val reportAspect: HealthAspect get() {
		return stateAspect
	}

	/*
		events are counted within a rolling window of windowMs milliseconds. once maxEvents are reached the state is
		reported as set (onBlocked), otherwise it is cleared (onAllowed) unless immediate is set.
		every event restarts a reset timer of resetMs milliseconds; when that timer fires the state is cleared again.
	 */

	protected fun recordEvent() {
		val now = SystemClock.elapsedRealtime()
		// The timestamp list is always locked before this, and onTimerDone and stop take each lock
		// alone, so no path takes them in the reverse order.
		synchronized (rollingEventTimestamps) {
			rollingEventTimestamps.add(now)
			if(resetMs > 0) {
				synchronized (this) {
					if (resetTimerId != -1L) {
						powerManager.cancelTask(resetTimerId)
					}
					// Rescheduling on every event makes the reset fire resetMs after the latest
					// event, not after the first one.
					resetTimerId = powerManager.scheduleTask(resetMs, resetMs, this, "app health reset")
				}
			}

			val maxAge = SystemClock.elapsedRealtime() - windowMs
			// Timestamps are appended in elapsedRealtime order, so the oldest is at the front.
			// Example: windowMs 300000 at time 1000000 drops entries before 700000.
			while (rollingEventTimestamps.isNotEmpty() && rollingEventTimestamps[0] < maxAge) rollingEventTimestamps.removeAt(0)
			if (rollingEventTimestamps.size >= maxEvents) onBlocked()
			else if (!immediate) onAllowed()
		}
	}

	override fun onTimerTick(timerId: Long) = EventDispatcher.dispatch(this, timerId)

	final override fun onTimerDone(timerId: Long) {
		synchronized(this) {
			// A tick from a timer that a later event already replaced is ignored.
			if (resetTimerId == timerId) {
				resetTimerId = -1L
				onAllowed()
			}
		}
	}

	abstract fun onAllowed()
	abstract fun onBlocked()

	@CallSuper
	override fun stop() {
		super.stop()
		synchronized(this) {
			if (resetTimerId != -1L) {
				powerManager.cancelTask(resetTimerId)
				resetTimerId = -1L
			}
		}
		synchronized(rollingEventTimestamps) {
			rollingEventTimestamps.clear()
		}
	}

	/**
	 * -1 means no reset timer is pending.
	 */
	private var resetTimerId: Long = -1L

	private val rollingEventTimestamps = ArrayList<Long>()

}
