/*
 * Under the backStack lock, this cancels the callbacks through notifyAndPrune, schedules a release
 * in 1200 ms and stops the button timer.
 */
package com.seldezo.platform.input

internal class ResetTask(private val owner: KeyInputHandler) : Runnable {

    override fun run() {
        synchronized(owner.backStack) {
            owner.notifyAndPrune(owner.callbacks) { it.cancel() }
            owner.scheduleRelease(1200L)
            owner.buttonTimer.stop()
        }
    }
}
