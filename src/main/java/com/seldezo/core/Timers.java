package com.seldezo.core;

/**
 * Timer listener written with onTimeout for the timer's firing.
 */
public interface Timers {
	interface Listener extends Session.Listener {
		default void onTimeout(long id) {
		}

		@Override
		default void onTimerDone(long id) {
			onTimeout(id);
		}
	}
}
