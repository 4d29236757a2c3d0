/*
 * Base for connection callbacks that report a name, a cancellation and an error reason. postError
 * hands the error to the executor as an ErrorCallbackTask, so onError runs on that executor; a
 * null callback is ignored.
 */
package com.seldezo.client.core

import app.device.TaskExecutor

abstract class ConnectCallback() {
    enum class ErrorReason {
        UNKNOWN,
        PARAMETERS,
        LOCKED,
        NETWORK;
    }

    abstract fun getName(): String?
    abstract fun onCancel()
    abstract fun onError(error: ErrorReason)

    companion object {
        @JvmStatic
        fun postError(owner: ConnectCallback?, executor: TaskExecutor, error: ErrorReason) {
            if (owner != null) {
                executor.submit(ErrorCallbackTask(owner, error))
            }
        }
    }
}
