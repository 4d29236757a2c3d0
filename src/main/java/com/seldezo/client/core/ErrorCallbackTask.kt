/*
 * Runnable that passes its stored error reason to the callback's onError.
 */
package com.seldezo.client.core

internal class ErrorCallbackTask(private val owner: ConnectCallback, private val error: ConnectCallback.ErrorReason) : Runnable {
    override fun run() {
        owner.onError(error)
    }
}
