/*
 * Maps the keyboard's Done action onto a dialog click listener, so pressing Done acts like the
 * positive button; the DialogInterface argument passed along is null.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
   public final DialogInterface.OnClickListener onDone;

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      DialogInterface.OnClickListener listener = this.onDone;
      // 6 is EditorInfo.IME_ACTION_DONE, -1 is DialogInterface.BUTTON_POSITIVE
      if (actionId == 6) {
         listener.onClick(null, -1);
         // Returning true consumes Done; any other action returns false so the default handling
         // still runs.
         return true;
      } else {
         return false;
      }
   }

   public EditorDoneListener(DialogInterface.OnClickListener onDone) {
      this.onDone = onDone;
   }
}
