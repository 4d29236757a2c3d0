/*
 * Runnable that turns off the given activity's busy state by calling setBusy(false).
 */
package com.seldezo.ui;

public final class HideProgressRunnable implements Runnable {
   public final SeldezoActivity activity;
   @Override
   public final void run() {
      this.activity.setBusy(false);
   }

   public HideProgressRunnable(SeldezoActivity activity) {
      this.activity = activity;
   }
}
