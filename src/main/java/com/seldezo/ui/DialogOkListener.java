/*
 * On any button press, whichever button it was, this calls dismissAndClear on the stored dialog.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogOkListener implements DialogInterface.OnClickListener {
   public final BaseDialog menu;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.menu.dismissAndClear();
   }

   public DialogOkListener(BaseDialog menu) {
      this.menu = menu;
   }
}
