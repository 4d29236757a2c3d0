/*
 * A runnable that delivers its stored Intent to onNewIntent of whichever MainActivity is current
 * at run time. It does nothing if MainActivity.getCurrent() returns null.
 */
package com.seldezo.ui;

import android.content.Intent;

public final class MainActivityIntentRunnable implements Runnable {

    public MainActivityIntentRunnable(Intent intent) {
        this.intent = intent;
    }

    public final Intent intent;

    @Override
    public final void run() {
        Intent intent = this.intent;
        MainActivity activity = MainActivity.getCurrent();
        if (activity != null) activity.onNewIntent(intent);
    }
}
