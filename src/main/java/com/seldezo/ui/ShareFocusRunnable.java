/*
 * Deferred focus step for the share screen: if the activity still has a dialog, it focuses the
 * input field and opens the keyboard for it.
 */
package com.seldezo.ui;

import android.widget.EditText;

public final class ShareFocusRunnable implements Runnable {

    public final ShareActivity activity;
    public final EditText input;

    @Override
    public final void run() {
        final ShareActivity shareActivity = this.activity;
        final EditText editText = this.input;
        if (!shareActivity.hasDialog()) {
            return;
        }
        // Focus comes first so the field is already the focused view when the keyboard is shown.
        editText.requestFocus();
        KeyboardUtils.showKeyboard(editText);
    }

    public ShareFocusRunnable(final ShareActivity shareActivity, final EditText editText) {
        this.activity = shareActivity;
        this.input = editText;
    }
}
