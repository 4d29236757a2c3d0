/*
 * Once the platform dialog is displayed, runs the BaseDialog's onCancelled hook, which
 * ImagePickListAdapter uses to register its event listener.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
   public final BaseDialog dialog;

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      this.dialog.onCancelled();
   }

   public DialogShowListener(BaseDialog dialog) {
      this.dialog = dialog;
   }
}
