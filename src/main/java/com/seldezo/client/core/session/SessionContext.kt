/*
 * A read-only view of a client session: its event host, user name, command runner, sign-in step
 * factory and a set of state flags.
 */
package com.seldezo.client.core.session

import app.device.TaskExecutor
import com.seldezo.core.EventHub

interface SessionContext {
    val sessionHost: EventHub
    val userName: String?
    val commandQueueRunner: TaskExecutor
    val transmitterFactory: TransmitterFactory?
    val isMuted: Boolean
    val isQueueIdle: Boolean
    val isActive: Boolean
    val isBusy: Boolean
    val isOnline: Boolean
    val isSignedIn: Boolean
    val isUnrestricted: Boolean
    val isConnectedToServer: Boolean
}
