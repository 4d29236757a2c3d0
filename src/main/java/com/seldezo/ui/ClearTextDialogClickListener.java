/*
 * Dialog button handler that acts only while the client is online. It takes the edit text's
 * content through getTextOrNull, sets it as the client password, hides the keyboard and dismisses
 * the dialog.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import com.seldezo.client.core.ClientCore;

public final class ClearTextDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final ClientCore client;
    public final ClearButtonEditText editText;
    public final BaseDialog callback;

    public ClearTextDialogClickListener(ClientCore client, ClearButtonEditText editText, BaseDialog callback) {
        this.client = client;
        this.editText = editText;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ClientCore client = this.client;
        ClearButtonEditText editText = this.editText;
        BaseDialog callback = this.callback;
        // When the client is offline the click does nothing and the dialog stays open.
        if (client.isOnline()) {
            String text = ListViews.getTextOrNull(editText);
            client.setPassword(text);
            KeyboardUtils.hideKeyboard(editText);
            callback.dismissAndClear();
        }
    }

}
