/*
 * Runnable that attaches the TalkScreenOptions as the spinner's item-selected listener when run.
 */
package com.seldezo.ui;

import android.widget.Spinner;

public final class SpinnerListenerRunnable implements Runnable {

    public final TalkScreenOptions listener;
    public final Spinner spinner;

    public SpinnerListenerRunnable(TalkScreenOptions listener, Spinner spinner) {
        this.listener = listener;
        this.spinner = spinner;
    }

    @Override
    public final void run() {
        TalkScreenOptions options = this.listener;
        Spinner spinner = this.spinner;
        // If the options' content view is null when this runs, the listener is never attached and
        // nothing retries.
        if (options.contentView != null) {
            spinner.setOnItemSelectedListener(options);
        }
    }

}
