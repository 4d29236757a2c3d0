package com.seldezo.core;

/**
 * Timer listener written with onTimer for the timer's firing; its ticks go to EventDispatcher.
 */
public interface TimerHandler {
	interface Listener extends Session.Listener {
		@Override
		default void onTimerTick(long id) {
			EventDispatcher.dispatch(this, id);
		}

		@Override
		default void onTimerDone(long id) {
			onTimer(id);
		}
	}
}
