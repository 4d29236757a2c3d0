/*
 * Logs the outcome of a contact-block request when run: an info line naming the blocked users when
 * the request's failed flag is clear, and an error line otherwise.
 */
package com.seldezo.client.core;

import com.seldezo.platform.AppGlobals;

import java.util.List;

public final class BlockResultLogger implements Runnable {
	@Override
	public final void run() {
		BlockContactRequest r = this.request;
		final List u = this.blockedUsers;
		if (!r.failed) {
			AppGlobals.getCoreSettings().logInfo("Blocked " + u);
		} else {
			AppGlobals.getCoreSettings().logError("Failed to block " + u);
		}

	}

	public BlockResultLogger(BlockContactRequest request, List blockedUsers) {
		this.request = request;
		this.blockedUsers = blockedUsers;
	}

	public final BlockContactRequest request;
	public final List blockedUsers;
}
