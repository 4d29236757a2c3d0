/*
 * Dialog button handler for a text-entry dialog. It hides the soft keyboard tied to the edit text,
 * then calls dismissAndClear on the owning BaseDialog, whatever button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextConfirmListener implements DialogInterface.OnClickListener {
   public final EditText editText;
   public final BaseDialog dialog;

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      EditText input = this.editText;
      BaseDialog baseDialog = this.dialog;
      KeyboardUtils.hideKeyboard(input);
      baseDialog.dismissAndClear();
   }

   public EditTextConfirmListener(EditText editText, BaseDialog dialog) {
      this.editText = editText;
      this.dialog = dialog;
   }
}
