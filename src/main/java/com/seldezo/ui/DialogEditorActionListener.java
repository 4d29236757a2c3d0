/*
 * Turns the keyboard's Done action in a text field into a positive-button click on the wrapped
 * dialog listener, so pressing Done confirms like the OK button.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class DialogEditorActionListener implements TextView.OnEditorActionListener {
	public DialogEditorActionListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		DialogInterface.OnClickListener callback = listener;
		boolean result = false;
		int ignored = SeldezoActivity.NO_VALUE;
		boolean check = (actionId == EditorInfo.IME_ACTION_DONE);
		if (check) {
			// The dialog argument is null, so the listener must not rely on it.
			callback.onClick(null, DialogInterface.BUTTON_POSITIVE);
			// Only Done is consumed. For any other action false is returned, so default handling
			// still runs.
			result = true;
		}
		return result;
	}

	public final DialogInterface.OnClickListener listener;
}
