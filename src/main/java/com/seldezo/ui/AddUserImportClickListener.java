/*
 * Click handler on the add-user screen that hides the keyboard, then starts the import-users
 * screen for a result under request code 11.
 */
package com.seldezo.ui;

import android.view.View;

public final class AddUserImportClickListener implements View.OnClickListener {
   public final AddUserActivity activity;

   @Override
   public final void onClick(View view) {
      AddUserActivity addUserActivity = this.activity;
      KeyboardUtils.hideKeyboard(addUserActivity);
      addUserActivity.startActivityForResult(ImportUsersActivity.createIntent(addUserActivity, false, false, null), 11);
   }

   public AddUserImportClickListener(AddUserActivity activity) {
      this.activity = activity;
   }
}
