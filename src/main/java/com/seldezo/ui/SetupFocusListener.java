/*
 * Focus listener for initial setup that hides the soft keyboard whenever the watched view loses
 * focus; gaining focus leaves the keyboard as it is.
 */
package com.seldezo.ui;

import android.view.View;

public final class SetupFocusListener implements View.OnFocusChangeListener {
   public final InitialSetupActivity activity;

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      InitialSetupActivity setupActivity = this.activity;
      if (!hasFocus) {
         KeyboardUtils.hideKeyboard(setupActivity);
      }
   }

   public SetupFocusListener(InitialSetupActivity activity) {
      this.activity = activity;
   }
}
