/*
 * Runnable that closes a transport and discards anything close throws.
 */
package com.seldezo.client.core;

import app.expiry.Transport;

public final class TransportCloser implements Runnable {
   public final Transport transport;

   @Override
   public final void run() {
      Transport transport = this.transport;
      // Catching Throwable means run never throws from the close call.
      try {
         transport.close();
      } catch (Throwable ignored) {
      }
   }

   public TransportCloser(Transport transport) {
      this.transport = transport;
   }
}
