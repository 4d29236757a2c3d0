/*
 * Runnable that shows the soft keyboard for the given clear-button text field each time it runs.
 */
package com.seldezo.ui;

public final class ClearButtonFocusTask implements Runnable {
   public final ClearButtonEditText editText;

   @Override
   public final void run() {
      ClearButtonEditText input = this.editText;
      KeyboardUtils.showKeyboard(input);
   }

   public ClearButtonFocusTask(ClearButtonEditText editText) {
      this.editText = editText;
   }
}
