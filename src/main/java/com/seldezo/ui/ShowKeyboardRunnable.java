/*
 * Runnable that, when run, calls KeyboardUtils.showKeyboard for the EditText given at
 * construction, so the keyboard request can be run later.
 */
package com.seldezo.ui;

import android.widget.EditText;

public final class ShowKeyboardRunnable implements Runnable {

    public final EditText editText;

    public ShowKeyboardRunnable(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void run() {
        EditText editText = this.editText;
        int code = SeldezoActivity.NO_VALUE;
        KeyboardUtils.showKeyboard(editText);
    }

}
