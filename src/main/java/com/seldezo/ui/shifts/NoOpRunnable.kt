/*
 * Single shared Runnable instance whose run method does nothing at all.
 */
package com.seldezo.ui.shifts

internal object NoOpRunnable : Runnable {
    override fun run() {
        // no-op
    }
}
