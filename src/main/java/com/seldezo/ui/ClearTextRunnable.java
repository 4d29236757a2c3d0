/*
 * When run, asks KeyboardUtils to show the keyboard for the stored edit text.
 */
package com.seldezo.ui;

public final class ClearTextRunnable implements Runnable {
	@Override
	public final void run() {
		KeyboardUtils.showKeyboard(editText);
	}

	public ClearTextRunnable(ClearButtonEditText editText) {
		this.editText = editText;
	}

	public final ClearButtonEditText editText;
}
