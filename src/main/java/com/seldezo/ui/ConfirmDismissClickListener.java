/*
 * Dialog button handler that calls dismissAndClear on the owning BaseDialog, whichever button was
 * pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ConfirmDismissClickListener implements DialogInterface.OnClickListener {
   public final BaseDialog dialog;

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      this.dialog.dismissAndClear();
   }

   public ConfirmDismissClickListener(BaseDialog dialog) {
      this.dialog = dialog;
   }
}
