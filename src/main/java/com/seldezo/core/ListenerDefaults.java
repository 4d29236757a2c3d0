package com.seldezo.core;

/**
 * What timer listeners do by default on a tick: hand it to EventDispatcher.
 */
public final class ListenerDefaults {
	private ListenerDefaults() {
	}

	public static void onCancel(Session.Listener listener, long id) {
		EventDispatcher.dispatch(listener, id);
	}
}
