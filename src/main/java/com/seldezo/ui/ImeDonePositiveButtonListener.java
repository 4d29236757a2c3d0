package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

public final class ImeDonePositiveButtonListener implements TextView.OnEditorActionListener {
    public final DialogInterface.OnClickListener listener;

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        DialogInterface.OnClickListener listener = this.listener;
        boolean handled;
        // IME action Done acts like the dialog's positive button (-1). The dialog argument is
        // null, so the listener must not rely on it.
        if (actionId == 6) {
            listener.onClick(null, -1);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    public ImeDonePositiveButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }
}
