package com.seldezo.platform

/**
 * Wraps UpsellManager.startLoadDefault so it can be posted wherever a Runnable is expected.
 */
internal class StartLoadDefaultRunnable(private val owner: UpsellManager): Runnable {
    override fun run() {
        UpsellManager.startLoadDefault(owner)
    }
}
