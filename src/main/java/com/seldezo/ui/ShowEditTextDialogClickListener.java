/*
 * Replaces the current menu with a text-entry dialog prefilled with the account name and limited
 * to 64 characters. The dialog is built only when a client exists and is online, multi-login is
 * off, and the activity still has a dialog and is not finishing. The menu given at construction is
 * dismissed in every case. The OK button and the keyboard done action share one
 * ClearTextDialogClickListener, and cancel uses ClearTextConfirmListener.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;

import app.text2.Strings;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

public final class ShowEditTextDialogClickListener implements DialogInterface.OnClickListener {

	public ShowEditTextDialogClickListener(MainActivity activity, MenuDialog callbacks) {
		this.activity = activity;
		this.callbacks = callbacks;
	}

	public final MainActivity activity;
	public final MenuDialog callbacks;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity activity = this.activity;
		MenuDialog callbacks = this.callbacks;
		ClientCore client = AppGlobals.getClient();
		if (client != null && client.isOnline() && !client.isMultiLoginEnabled() && activity.hasDialog() && !activity.isFinishing()) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_edit_text, null);
			final ClearButtonEditText editText = (ClearButtonEditText)view.findViewById(R.id.edit);
			// Existing dialogs are dismissed after the view is inflated and before the new dialog
			// is stored in currentDialog2.
			activity.dismissDialogs();
			editText.setText(client.getAccountName());
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
            editText.setClearButtonDrawable(IconHelper.loadDrawable("ic_clear_text"));
            Strings t = AppGlobals.getNetworkFactory();
            BaseDialog b = new ContactSearchMenu(activity, false, true, true, client, editText);
            activity.currentDialog2 = b.createDialogWithView(activity, t.getString("menu_change_message"), view, false);
            ClearTextDialogClickListener clickListener = new ClearTextDialogClickListener(client, editText, b);
            editText.setOnEditorActionListener(new EditorDoneListener(clickListener));
            b.setPositiveButton(t.getString("button_ok"), clickListener);
            b.setNegativeButton(t.getString("button_cancel"), new ClearTextConfirmListener(editText, b));
            // Select all so that typing replaces the prefilled name.
            editText.selectAll();
            b.showDialog();
			SeldezoBaseApplication.getInstance().markActive();
			ListViews.tagDialogView(b.alertDialog, true);
			// A ClearTextRunnable for the field runs 50 ms after the dialog is shown.
			SeldezoBaseApplication.getInstance().postDelayedRunnable(new ClearTextRunnable(editText), 50);
		}
		callbacks.dismissAndClear();
	}

}
