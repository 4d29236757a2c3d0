package com.seldezo.core;

/**
 * Timer listener written with onTimerTick for the timer's ticks and onTimerStop for its end.
 */
public interface TaskTimer {
	interface Listener extends Session.Listener {
		default void onTimerStop(long id) {
		}

		@Override
		default void onTimerDone(long id) {
			onTimerStop(id);
		}
	}
}
