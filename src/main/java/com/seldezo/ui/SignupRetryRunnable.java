package com.seldezo.ui;

import com.seldezo.platform.App;

public final class SignupRetryRunnable implements Runnable {

     public SignupRetryRunnable(SignupActivity.SignupTask task) {
          this.task = task;
     }

     @Override
     public final void run() {
          SignupActivity.SignupTask task = this.task;
          // Skipped entirely when the activity is hidden, leaving busy as it was. busy is cleared
          // before updateControls so the controls reflect it.
          if(task.activity.isActivityVisible()) {
               task.activity.busy = false;
               task.activity.updateControls();
               task.activity.showError(App.getNetworkFactory().getErrorText(6, null));
          }

     }

     public final SignupActivity.SignupTask task;
}
