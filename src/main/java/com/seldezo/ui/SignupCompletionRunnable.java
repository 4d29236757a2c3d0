/*
 * Shared runnable that hands the app core's resetRetryCount to runWhenReady, so the reset runs
 * once the core allows it; the private constructor makes INSTANCE the only instance.
 */
package com.seldezo.ui;

import app.text.TextBuilders;

import com.seldezo.client.core.ClientCore;

public final class SignupCompletionRunnable implements Runnable {
    public static final SignupCompletionRunnable INSTANCE = new SignupCompletionRunnable();

    @Override
    public final void run() {
        ClientCore core = TextBuilders.getAppCore();
        core.runWhenReady(core::resetRetryCount);
    }

    private SignupCompletionRunnable() {
    }
}
