/*
 * Starts the captured intent from the application context rather than an activity. Android
 * normally requires FLAG_ACTIVITY_NEW_TASK on an intent started from a non-activity context.
 */
package com.seldezo.ui;

import android.content.Intent;

import com.seldezo.platform.AppGlobals;

public final class StartIntentRunnable
implements Runnable {
    public final Intent intent;

    @Override
    public final void run() {
        Intent intent = this.intent;
        AppGlobals.getAppContext().startActivity(intent);
    }

    public StartIntentRunnable(Intent intent) {
        this.intent = intent;
    }
}
