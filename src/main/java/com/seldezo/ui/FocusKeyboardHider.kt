/*
 * Hides the soft keyboard from a view as soon as that view loses focus.
 */
package com.seldezo.ui

import android.view.View

internal object FocusKeyboardHider: View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) KeyboardUtils.hideKeyboard(v)
    }
}
