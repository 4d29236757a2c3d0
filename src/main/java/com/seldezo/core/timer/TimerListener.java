package com.seldezo.core.timer;

import com.seldezo.core.Session;

/**
 * Timer listener written with onTimerFired for the timer's firing and onTimerEvent for its ticks.
 */
public interface TimerListener extends Session.Listener {
	default void onTimerFired(long id) {
	}

	default void onTimerEvent(long id) {
	}

	@Override
	default void onTimerDone(long id) {
		onTimerFired(id);
	}

	@Override
	default void onTimerTick(long id) {
		onTimerEvent(id);
	}
}
