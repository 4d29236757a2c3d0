package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Updates the main screen's action bar when the action bar controller switches between the title
 * and a message in progress.
 */
public final class ActionBarStateConsumer implements Consumer<Boolean> {
	public final MainActivity activity;

	public ActionBarStateConsumer(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void accept(Boolean showingMessage) {
		activity.updateActionBar();
	}
}
