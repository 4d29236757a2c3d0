/*
 * Runnable that shows the soft keyboard for one EditText each time it runs; it keeps no other
 * state.
 */
package com.seldezo.ui;

import android.widget.EditText;

public final class EditTextFocusTask implements Runnable {
   public final EditText editText;

   @Override
   public final void run() {
      EditText input = this.editText;
      KeyboardUtils.showKeyboard(input);
   }

   public EditTextFocusTask(EditText editText) {
      this.editText = editText;
   }
}
