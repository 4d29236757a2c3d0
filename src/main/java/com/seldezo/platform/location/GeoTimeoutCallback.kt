/*
 * Watchdog timer listener. Each tick posts a GeoFailTimeout carrying the timer id to uiRunner, and
 * completion goes to EventDispatcher.
 */
package com.seldezo.platform.location

import com.seldezo.core.EventDispatcher
import com.seldezo.core.Session

internal class GeoTimeoutCallback(
    private val owner: BaseLocationProvider
) : Session.Listener {
    override fun onTimerDone(timer: Long) {
        EventDispatcher.dispatch(this, timer)
    }

    override fun onTimerTick(timer: Long) {
        owner.uiRunner.submit(GeoFailTimeout(timer, owner))
    }
}
