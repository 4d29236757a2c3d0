/*
 * Hides the soft keyboard for AddContactActivity whenever the watched view loses focus. Gaining
 * focus does nothing.
 */
package com.seldezo.ui;

import android.view.View;

public final class FocusHideKeyboardListener
implements View.OnFocusChangeListener {
    public final AddContactActivity activity;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        AddContactActivity addContactActivity = this.activity;
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(addContactActivity);
        }
    }

    public FocusHideKeyboardListener(AddContactActivity activity) {
        this.activity = activity;
    }
}
