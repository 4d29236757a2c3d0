package com.seldezo.platform

/**
 * Wraps owner.startLoadDefault so it can be posted wherever a Runnable is expected.
 */
internal class StartLoadDefaultRunnable(private val owner: UpsellManager): Runnable {
    override fun run() {
        owner.startLoadDefault()
    }
}
