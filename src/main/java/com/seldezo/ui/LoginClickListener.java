/*
 * When clicked and the panel has an activity, opens the account flow. Before the app is ready it
 * starts AddAccountActivity with request code 8; once ready it starts SigninActivity with context
 * "login_dlg" and request code 4. The distinct codes let the activity tell the two results apart,
 * and a missing activity target is ignored.
 */
package com.seldezo.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.seldezo.platform.AppInfo;

public final class LoginClickListener implements View.OnClickListener {

     public LoginClickListener(AccountsPanel panel) {
          this.panel = panel;
     }

     @Override
     public final void onClick(View view) {
          MainActivity activity = this.panel.activity;
          if(activity != null) {
               if(!AppInfo.isAppReady()) {
                    Intent intent = new Intent(activity, AddAccountActivity.class);

                    try {
                         activity.startActivityForResult(intent, 8);
                    } catch (ActivityNotFoundException ignored) {
                    }
               } else {
                    Intent intent = new Intent(activity, SigninActivity.class);
                    intent.putExtra("context", "login_dlg");

                    try {
                         activity.startActivityForResult(intent, 4);
                    } catch (ActivityNotFoundException ignored) {
                    }
               }
          }

     }

     public final AccountsPanel panel;
}
