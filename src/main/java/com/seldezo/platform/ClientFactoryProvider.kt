/*
 * Builds a call environment from the current client and the event bus, throwing
 * NullPointerException if App.client is null at that moment.
 */
package com.seldezo.platform

import com.seldezo.client.core.dispatch.CallEnvironment as ClientCallEnvironment
import com.seldezo.ui.events.EventBus

object ClientFactoryProvider : Function0<ClientCallEnvironment> {
  override operator fun invoke(): ClientCallEnvironment {
    return ClientCallEnvironment(App.client!!, EventBus)
  }
}
