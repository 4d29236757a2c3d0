package com.seldezo.platform.input

internal class FlushTask(private val owner: KeyInputHandler, private val delay: Long) : Runnable {

    override fun run() {
        synchronized(owner.backStack) {
            // An empty stack or one whose newest key is still down (action 0) is not dispatched;
            // the release is rescheduled after delay instead.
            if (owner.backStack.size == 0 || owner.backStack.last().event.action == 0) {
                owner.releaseTimer.stop()
                owner.scheduleRelease(delay)
                return
            }
            // Dispatching and clearing under one lock keeps a key from being dispatched twice.
            owner.dispatchKeysToCallbacks(owner.backStack)
            owner.backStack.clear()
            owner.releaseTimer.stop()
        }
    }
}
