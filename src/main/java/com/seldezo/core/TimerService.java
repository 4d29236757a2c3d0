package com.seldezo.core;

/**
 * Timer listener written with onTick for the timer's firing.
 */
public interface TimerService {
	interface Listener extends Session.Listener {
		default void onTick(long id) {
		}

		@Override
		default void onTimerDone(long id) {
			onTick(id);
		}
	}
}
