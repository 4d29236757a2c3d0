/*
 * Runnable that ends initial setup. While hasDialog returns true, it may first open the sign-in
 * screen and then finishes the setup activity.
 */
package com.seldezo.ui;

import android.content.Intent;

public final class InitialSetupFinisher implements Runnable {
   public final InitialSetupActivity activity;

   @Override
   public final void run() {
      InitialSetupActivity setupActivity = this.activity;
      if (setupActivity.hasDialog()) {
         // Sign-in opens only when the account config is enabled and the launching intent set
         // add_account_on_success; it gets the mesh, welcome and initial_setup extras and request
         // code 1.
         if (SeldezoClientHelper.getClient().getAccountConfig().isEnabled() && setupActivity.getIntent().getBooleanExtra("add_account_on_success", false)) {
            Intent intent = new Intent(setupActivity, SigninActivity.class);
            intent.putExtra("mesh", true);
            intent.putExtra("welcome", true);
            intent.putExtra("context", "initial_setup");
            setupActivity.startActivityForResult(intent, 1);
         }

         setupActivity.finish();
      }
   }

   public InitialSetupFinisher(InitialSetupActivity activity) {
      this.activity = activity;
   }
}
