package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Rebuilds the main screen's menu when the plug-ins' menu item count changes.
 */
public final class PlugInMenuConsumer implements Consumer<Integer> {
	public final MainActivity activity;

	public PlugInMenuConsumer(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void accept(Integer count) {
		activity.updateMenu();
	}
}
