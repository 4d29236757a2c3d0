/*
 * Dialog controller that shows a non-cancelable dialog built from the progress layout, with a
 * message, an optional positive button and an optional icon. An icon and the progress indicator
 * take turns: an icon hides the indicator, and null shows it again. setIcon and setMessage find
 * their views through the dialog's existing decor view, so they do nothing until it exists. Any
 * Throwable while building or showing makes showProgressDialog return null.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldezo.core.Ids;
import com.seldezo.core.Layouts;

public class ProgressDialogController extends BaseDialog {

	public ProgressDialogController() {
		super(false);
	}

	public void reset() {
	}

	/**
	 * Returns null when there is no dialog, no window or no decor view yet. peekDecorView does not
	 * create one. The result is cast unchecked to T.
	 */
	private <T extends View> T findDialogView(int id) {
		if (alertDialog == null) {
			return null;
		}
		Window w = alertDialog.getWindow();
		if (w == null) {
			return null;
		}
		View root = w.peekDecorView();
		if (root == null) {
			return null;
		}
		return root.findViewById(id);
	}

	public Dialog createDialog(Context context, CharSequence message) {
		return showProgressDialog(context, message, null, false, false, null);
	}

	@SuppressLint("InflateParams")
	public Dialog showProgressDialog(Context context, CharSequence message, CharSequence buttonText, boolean hasButton, boolean buttonEnabled, Drawable icon) {
		this.hasPositiveButton = hasButton;

		try {
			setCancelable(false);
			LayoutInflater inflater = LayoutInflater.from(context);
			View content = inflater.inflate(Layouts.dialog_progress, null);
			TextView tvMessage = (TextView)content.findViewById(Ids.message);
			if (tvMessage != null) {
				tvMessage.setText(message);
			}
			Dialog dlg = createDialogWithView(context, null, content, false);
			if (dlg != null) {
				if (hasButton) {
					setPositiveButton(buttonText, new ProgressDialogOkClick(this));
				}
				setIcon(icon);
				// If show fails, null is returned even though the dialog was built.
				try {
					dlg.show();
				} catch (Throwable ignored) {
					return null;
				}
			}
			if (hasButton) {
				setPositiveEnabled(buttonEnabled);
			}
			return dlg;
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public void setIcon(Drawable value) {
		ImageView imageView = findDialogView(Ids.icon);
		View progressView = findDialogView(Ids.progress);
		if (imageView != null) {
			// INVISIBLE rather than GONE keeps the layout space. For example, setIcon(null) hides
			// the image and shows the progress view in the same place.
			imageView.setVisibility(value != null ? View.VISIBLE : View.INVISIBLE);
			imageView.setImageDrawable(value);
		}
		if (progressView != null) {
			progressView.setVisibility(value != null ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public void setMessage(CharSequence value) {
		TextView tvMessage = findDialogView(Ids.message);
		if (tvMessage != null) {
			tvMessage.setText(value);
		}
	}
}
