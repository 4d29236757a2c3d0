/*
 * Extends ConnectionHandler with a background task executor and access to the client core.
 */
package com.seldezo.client.core.incoming

import app.device.TaskExecutor
import app.expiry.ConnectionHandler
import com.seldezo.client.core.ClientCore

interface AppEnvironment : ConnectionHandler {
    val backgroundRunner: TaskExecutor
    val client2: ClientCore
}
