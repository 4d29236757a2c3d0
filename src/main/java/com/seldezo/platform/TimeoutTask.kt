/*
 * Schedules the provider's send-location timer for its timeout, unless a timer id is already held.
 */
package com.seldezo.platform

internal class TimeoutTask(private val provider: LocationProvider) : Runnable {

    override fun run() {
        if (provider.fixId != 0L) return
        provider.fixId = TimerManager.getInstance().scheduleTask(provider.timeout, 0L, provider, "send location")
    }
}
