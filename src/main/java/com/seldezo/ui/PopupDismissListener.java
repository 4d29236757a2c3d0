/*
 * When the popup window closes, the PopupMenuBase is removed from its anchor's global layout
 * callbacks, if an anchor is set. The menu is then collapsed with setExpanded(false, true, false).
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
   public final PopupMenuBase popup;

   @Override
   public final void onDismiss() {
      PopupMenuBase menu = this.popup;
      View anchor = menu.anchorView;
      if (anchor != null) {
         anchor.getViewTreeObserver().removeGlobalOnLayoutListener(menu);
      }

      menu.setExpanded(false, true, false);
   }

   public PopupDismissListener(PopupMenuBase popup) {
      this.popup = popup;
   }
}
