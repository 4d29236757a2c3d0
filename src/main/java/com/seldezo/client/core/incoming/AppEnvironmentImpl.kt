/*
 * Builds an AppEnvironment that forwards every ConnectionHandler call to networkEnvironment and
 * hands back the client core it was given.
 */
package com.seldezo.client.core.incoming

import app.device.TaskExecutor
import app.expiry.ConnectionHandler
import com.seldezo.client.core.ClientCore
import com.seldezo.platform.TaskScheduler

class AppEnvironmentImpl(private val client: ClientCore,
    networkEnvironment: ConnectionHandler) : ConnectionHandler by networkEnvironment, AppEnvironment {
    /**
     * Each read fetches the scheduler's current runner instead of caching one at construction.
     */
    override val backgroundRunner: TaskExecutor
        get() = TaskScheduler.get().backgroundRunner

    override val client2: ClientCore
        get() = client
}
