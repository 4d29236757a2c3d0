package com.seldezo.ui;

import android.content.DialogInterface;

/**
 * Any button dismisses the menu dialog; which one is not checked.
 */
public final class MenuDismissClickListener implements DialogInterface.OnClickListener {
   public final MenuDialog owner;

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      BaseDialog dialog = this.owner;
      dialog.dismissAndClear();
   }

   public MenuDismissClickListener(MenuDialog owner) {
      this.owner = owner;
   }
}
