/*
 * Runnable that passes the stored name to the details view's applyString when it runs, so the call
 * can be posted to another thread.
 */
package com.seldezo.ui;

public final class ApplyStringRunnable implements Runnable {
   public final DetailsView list;
   public final String name;
   @Override
   public final void run() {
      this.list.applyString(this.name);
   }

   public ApplyStringRunnable(DetailsView list, String name) {
      this.list = list;
      this.name = name;
   }
}
