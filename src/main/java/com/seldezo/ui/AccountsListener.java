package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import settings.SettingObserver;

public final class AccountsListener implements SettingObserver {
   public final AccountsActivity activity;

   @Override
   public final void onChanged() {
      AccountsActivity activity = this.activity;
      // Account refresh is posted to the UI runner, not run inside the setting callback.
      AppGlobals.getUiRunner().post(() -> activity.refreshAccounts());
   }

   public AccountsListener(AccountsActivity activity) {
      this.activity = activity;
   }
}
