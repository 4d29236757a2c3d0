/*
 * Returns the current client as an event hub, or null when there is none.
 */
package com.seldezo.platform

import com.seldezo.core.EventHub

object ClientSessionProvider : Function0<EventHub?> {
  override operator fun invoke(): EventHub? {
    return App.client
  }
}
