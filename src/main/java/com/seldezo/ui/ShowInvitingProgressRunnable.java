package com.seldezo.ui;

public final class ShowInvitingProgressRunnable implements Runnable {
   public final AddUserLookupListener target;
   @Override
   public final void run() {
      // Shows the inviting progress on the target's activity.
      AddUserActivity.showInvitingProgress(this.target.activity);
   }

   public ShowInvitingProgressRunnable(AddUserLookupListener target) {
      this.target = target;
   }
}
