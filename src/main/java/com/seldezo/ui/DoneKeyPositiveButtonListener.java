package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

public final class DoneKeyPositiveButtonListener
implements TextView.OnEditorActionListener {
    public final DialogInterface.OnClickListener listener;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        DialogInterface.OnClickListener onClickListener = this.listener;
        // 6 is EditorInfo.IME_ACTION_DONE. It acts like clicking the positive button (-1) with no
        // dialog. Other actions stay unconsumed.
        if (actionId == 6) {
            onClickListener.onClick(null, -1);
            handled = true;
        }
        return handled;
    }

    public DoneKeyPositiveButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }
}
