/*
 * Reports an account deletion to the owning ClientCore through onAccountDeleted and then invokes
 * the optional callback, so follow-up work starts only after that call returns.
 */
package com.seldezo.client.core;

import com.seldezo.client.accounts.BaseAccount;

import kotlin.jvm.functions.Function0;

public final class CompletionTask implements Runnable {
   public final ClientCore owner;
   public final BaseAccount entry;
   public final Function0 callback;

   public CompletionTask(ClientCore owner, BaseAccount entry, Function0 callback) {
      this.owner = owner;
      this.entry = entry;
      this.callback = callback;
   }

   @Override
   public final void run() {
      ClientCore owner = this.owner;
      BaseAccount entry = this.entry;
      Function0 callback = this.callback;
      owner.onAccountDeleted(entry);
      // A null callback is allowed, and the deletion is still reported.
      if (callback != null) {
         callback.invoke();
      }
   }
}
