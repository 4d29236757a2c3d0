/*
 * Runnable that logs and then closes the transport of a login connection to the given server
 * address.
 */
package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;

import app.expiry.Transport;

public final class LoginSocketCloser implements Runnable {
   public final ServerAddress address;
   public final Transport transport;

   @Override
   public final void run() {
      ServerAddress address = this.address;
      Transport transport = this.transport;
      // The address is logged through string concatenation before the close, so the log line
      // appears even if close throws.
      AppGlobals.getLogger().logInfo("(LOGIN) Closing socket via trigger " + address);
      transport.close();
   }

   public LoginSocketCloser(ServerAddress address, Transport transport) {
      this.address = address;
      this.transport = transport;
   }
}
