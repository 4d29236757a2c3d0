package com.seldezo.ui;

import com.seldezo.platform.App;

public final class SignupRetryRunnable implements Runnable {

     public SignupRetryRunnable(SignupActivity.SignupTask task) {
          this.task = task;
     }

     @Override
     public final void run() {
          SignupActivity.SignupTask task = this.task;
          // Skipped entirely when the activity is hidden, leaving creatingAccount as it was. It is
          // cleared before the dialog closes, so a new attempt can start.
          if(task.activity.hasDialog()) {
               task.activity.creatingAccount = false;
               task.activity.dismissDialog();
               task.activity.showToast(App.getNetworkFactory().getErrorMessage(6, null));
          }

     }

     public final SignupActivity.SignupTask task;
}
