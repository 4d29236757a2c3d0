/*
 * Reports a failed message share. It shows the localized share_messages_error toast through the
 * task's activity and writes the error code and text to the verbose log.
 */
package com.seldezo.ui;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.AppGlobals;

public final class SharePublishErrorRunnable implements Runnable {
	public SharePublishErrorRunnable(ShareMessagesTask presenter, int errorCode, String errorText) {
		this.presenter = presenter;
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	@Override
	public final void run() {
		ShareMessagesTask presenterTask = presenter;
		int code = errorCode;
		String errorDescMessage = errorText;
		presenterTask.activity.showToast(AppGlobals.getNetworkFactory().getString("share_messages_error"));
		// The details reach only the log. For example, code 3 with text "timeout" logs "(SHARE)
		// Failed to publish messages (3; timeout)".
		LogKt.logVerbose("(SHARE) Failed to publish messages (" + code + "; " + errorDescMessage + ")");
	}

	public final ShareMessagesTask presenter;
	public final int errorCode;
	public final String errorText;
}
