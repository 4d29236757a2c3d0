/*
 * Dialog button handler that hides the soft keyboard for the given text field and then dismisses
 * and clears the dialog, whichever button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextDialogClickListener implements DialogInterface.OnClickListener {

    public EditTextDialogClickListener(EditText editText, BaseDialog dialog) {
        this.editText = editText;
        this.dialog = dialog;
    }

    public final EditText editText;
    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.editText;
        BaseDialog dialog = this.dialog;
        KeyboardUtils.hideKeyboard(editText);
        dialog.dismissAndClear();
    }
}
