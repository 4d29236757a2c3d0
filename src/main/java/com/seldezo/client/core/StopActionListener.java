package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

/**
 * Timer listener for one user and channel pair. On timeout it reverts the untrusted flag for that
 * pair.
 */
public final class StopActionListener implements Session.Listener {
   public final String userName;
   public final ClientCore owner;
   public final String channelName;

   @Override
   public final void handleTimer(long id) {
      ClientCore owner = this.owner;
      String userName = this.userName;
      String channelName = this.channelName;
      // The revert is queued through runWhenReady instead of running directly in the timer
      // callback.
      owner.runWhenReady(() -> {
         owner.revertUntrustedFlagOnTimeout(userName, channelName);
      });
   }

   public StopActionListener(final ClientCore owner, final String userName, final String channelName) {
      this.owner = owner;
      this.userName = userName;
      this.channelName = channelName;
   }

   @Override
   public void onTimer(long id) {
      EventDispatcher.dispatch(this, id);
   }
}
