package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Rebuilds the main screen's menu when the total notification count changes; the clear-notifications item depends on it.
 */
public final class NotificationCountConsumer implements Consumer<Integer> {
	public final MainActivity activity;

	public NotificationCountConsumer(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void accept(Integer count) {
		activity.updateMenu();
	}
}
