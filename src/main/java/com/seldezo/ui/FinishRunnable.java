/*
 * When run, finishes the task's activity only if that activity reports hasDialog; otherwise it
 * does nothing.
 */
package com.seldezo.ui;

public final class FinishRunnable implements Runnable {
   public final ChannelAdminUserFilterTask owner;
   @Override
   public final void run() {
      ChannelAdminUserFilterTask owner = this.owner;
      if (owner.activity.hasDialog()) {
         owner.activity.finish();
      }

   }

   public FinishRunnable(ChannelAdminUserFilterTask owner) {
      this.owner = owner;
   }
}
