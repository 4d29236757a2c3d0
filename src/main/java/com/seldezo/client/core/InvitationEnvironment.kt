package com.seldezo.client.core

import app.expiry.HttpRequestClient
import app.expiry.Link
import com.seldezo.client.core.invitations.InvitationManager
import com.seldezo.core.Session
import com.seldezo.platform.TaskScheduler

/**
 * The client as InvitationManager sees it: the invitations and channels of opened links are sent while the client is
 * connected to its server, each over a new HTTP request.
 */
class InvitationEnvironment(private val client: ClientCore) : InvitationManager.Environment2 {
    override val session: Session
        get() = TaskScheduler.getInstance()
    override val isEnabled: Boolean
        get() = client.isConnectedToServer()
    override val isReset: Boolean = false
    override val isContactsDisabled: Boolean = false
    override val isChannelsDisabled: Boolean = false

    override fun createLink(): Link = HttpRequestClient()
}
