package com.seldezo.core;

/**
 * What timer listeners do by default at a timer's end: hand it to EventDispatcher.
 */
public final class TimerListenerDefaults {
	private TimerListenerDefaults() {
	}

	public static void onTimerStop(Session.Listener listener, long id) {
		EventDispatcher.dispatch(listener, id);
	}
}
