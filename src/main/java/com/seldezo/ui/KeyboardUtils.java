package com.seldezo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view, an activity or a dialog.
 */
public final class KeyboardUtils {

	private KeyboardUtils() {
	}

	private static InputMethodManager getManager(Context context) {
		if (context == null) {
			return null;
		}
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static void showKeyboard(View view) {
		if (view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = getManager(view.getContext());
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = getManager(view.getContext());
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
	}

	public static void hideKeyboardForActivity(Activity activity) {
		hideKeyboard(activity);
	}

	public static void hideKeyboard(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}
		View focus = dialog.getCurrentFocus();
		hideKeyboard(focus != null ? focus : window.getDecorView());
	}

	public static void hide(Dialog dialog) {
		hideKeyboard(dialog);
	}

	/**
	 * Hides the keyboard of the dialog, then dismisses the dialog.
	 */
	public static void dismissDialog(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		hideKeyboard(dialog);
		dialog.dismiss();
	}
}
