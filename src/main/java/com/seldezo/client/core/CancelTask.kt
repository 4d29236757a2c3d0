/*
 * Runnable that, when run, calls onCancel on the callback it holds.
 */
package com.seldezo.client.core

internal class CancelTask(private val owner: ConnectCallback) : Runnable {
    override fun run() {
        owner.onCancel()
    }
}
