/*
 * Wraps one of two client actions as a no-argument function chosen by kind: 0 reselects the
 * default contact and 1 stops the idle timer.
 */
package com.seldezo.platform

class ClientLifecycleAction private constructor(private val kind: Int) : Function0<Unit> {
  override fun invoke() {
    perform()
  }

  fun perform() {
    // Both actions do nothing when no client is set, and any other kind does nothing at all.
    when (kind) {
      0 -> {
        val client = App.client
        if (client != null) {
          client.reselectDefaultContact()
        }
      }
      1 -> {
        val client = App.client
        if (client != null) {
          client.stopIdleTimer()
        }
      }
      else -> {
      }
    }
  }

  companion object {
    val primaryAction: ClientLifecycleAction = ClientLifecycleAction(0)
    val secondaryAction: ClientLifecycleAction = ClientLifecycleAction(1)
  }
}
