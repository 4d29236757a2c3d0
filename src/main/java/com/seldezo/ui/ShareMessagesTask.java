package com.seldezo.ui;

import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.MessageSharer;
import com.seldezo.platform.AppGlobals;

/**
 * Publishes the selected messages for ShareActivity and then offers the resulting link through
 * the system chooser (InviteMessageRunnable). The results reach the activity on the UI thread. The
 * link is remembered with the title and description it was published with, so sharing them again
 * reuses it.
 */
final class ShareMessagesTask extends MessageSharer {
	final ShareActivity activity;
	final String title;
	final String description;

	ShareMessagesTask(ShareActivity activity, String title, String description) {
		this.activity = activity;
		this.title = title;
		this.description = description;
	}

	@Override
	protected void onCancelled() {
		AppGlobals.getUiRunner().submit(() -> {
			if (activity.hasDialog()) {
				activity.dismissDialogs();
			}
		});
	}

	@Override
	protected void onFailed(int code, String message) {
		AppGlobals.getUiRunner().submit(() -> {
			LogKt.logWarning("(SHARE) Failed to publish messages (" + code + "; " + message + ")");
			if (activity.hasDialog()) {
				activity.dismissDialogs();
				activity.showToast(AppGlobals.getNetworkFactory().getString("share_messages_error"));
			}
		});
	}

	@Override
	protected void onSucceeded(String url, int size) {
		AppGlobals.getUiRunner().submit(() -> {
			if (!activity.hasDialog()) {
				return;
			}
			new InviteMessageRunnable(this, title, description, url, size).run();
		});
	}
}
