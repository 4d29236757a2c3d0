/*
 * Logs the outcome of an unsubscribe request for a list of names: an info line when the request's
 * failed flag is clear, and an error line otherwise. The flag is read when run, so the runnable
 * should run after the request has finished.
 */
package com.seldezo.client.core;

import com.seldezo.platform.AppGlobals;

import java.util.List;

public final class UnblockLogRunnable implements Runnable {
    public UnblockLogRunnable(UnsubscribeRequest session, List names) {
        this.session = session;
        this.names = names;
    }

    @Override
    public final void run() {
        BaseConnection subSession = this.session;
        List subNames = this.names;
        if (!subSession.failed) {
            AppGlobals.getCoreSettings().logInfo("Unblocked " + subNames);
        } else {
            AppGlobals.getCoreSettings().logError("Failed to unblock " + subNames);
        }
    }

    public final UnsubscribeRequest session;
    public final List names;
}
