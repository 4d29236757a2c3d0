/*
 * Dialog button handler that hides the soft keyboard for the edit text, then calls dismissAndClear
 * on the host dialog. It does not check which button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ClearTextConfirmListener implements DialogInterface.OnClickListener {
	public ClearTextConfirmListener(ClearButtonEditText editText, BaseDialog dialogHost) {
		this.editText = editText;
		this.dialogHost = dialogHost;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ClearButtonEditText editTextView = editText;
		BaseDialog baseDialog = dialogHost;
		KeyboardUtils.hideKeyboard(editTextView);
		baseDialog.dismissAndClear();
	}

	public final ClearButtonEditText editText;
	public final BaseDialog dialogHost;
}
