/*
 * Pings the environment's event bus about once a second, eleven times in all, checking the login
 * state each round, then posts Event 168.
 */
package com.seldezo.ui.shareddevicesplugin

import app.events.Event
import com.seldezo.ui.events.EventBus
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

internal class NonvisualCueCoroutine(private val canceler: ShiftCanceler) {
    private var attempts = 0

    suspend fun run() {
        attempts = 1
        canceler.environment.eventBus?.ping()
        yield()
        delay(1000L)
        yield()
        // attempts runs from 1 to 11. Rounds 1 to 10 ping again, and the eleventh breaks. Each
        // round first cancels the countdown and rechecks the overlay permission if the user is
        // logged out.
        while (true) {
            if (!canceler.environment.isLoggedIn) {
                canceler.environment.logger.log("(ShiftCanceler) switch to foreground")
                canceler.checkOverlayPermission()
                canceler.countdownJob?.cancel()
            }
            if (attempts <= PLAY_ATTEMPTS) {
                attempts += 1
                canceler.environment.eventBus?.ping()
            } else {
                break
            }
            yield()
            delay(1000L)
            yield()
        }
        EventBus.post(Event(168))
    }

    companion object {
        private const val PLAY_ATTEMPTS = 10
    }
}
