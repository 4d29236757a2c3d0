/*
 * On cancel, the BaseDialog is first told to release its dialog, then its onShown hook runs, and
 * finally its callback is notified.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final BaseDialog dialog;

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      BaseDialog baseDialog = this.dialog;
      baseDialog.releaseDialog();
      baseDialog.onShown();
      baseDialog.notifyCallback();
   }

   public DialogCancelListener(BaseDialog dialog) {
      this.dialog = dialog;
   }
}
