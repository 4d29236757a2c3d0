package com.seldezo.core.timer;

import com.seldezo.core.Session;

/**
 * Timer listener written with onTimerFired for the timer's firing and onTimerStopped for its
 * ticks.
 */
public interface TimerCallback extends Session.Listener {
	default void onTimerFired(long id) {
	}

	default void onTimerStopped(long id) {
	}

	@Override
	default void onTimerDone(long id) {
		onTimerFired(id);
	}

	@Override
	default void onTimerTick(long id) {
		onTimerStopped(id);
	}
}
