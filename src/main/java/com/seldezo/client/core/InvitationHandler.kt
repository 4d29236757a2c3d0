package com.seldezo.client.core

import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.invitations.InvitationListener

class InvitationHandler(private val client: ClientCore) : InvitationListener {
    override fun onContactInvite(name: String?, code: String?) {

        val network = Analytics.getAnalytics()
        // This counts as a first sign-in only when the client is ready and exactly one account
        // exists.
        val firstSignIn: Boolean = client.isReady() && client.accounts.count == 1

        val invitationAccepted = InternalEvent("invitation_accepted")
        invitationAccepted.putProperty("new", if (firstSignIn) 1 else 0)
        invitationAccepted.addFlags(16)
        network.logEvent(invitationAccepted)
    }

    override fun onContactInviteFailed(name: String?, code: String?) {
        // Deferred until the client is ready, then connects the channel by name and code.
        client.runWhenReady { client.connectChannel(name, code) }
    }

    override fun onChannelInvites(names: Array<String>, invite: String?, token: String?) {
        val source = AnalyticsEvent.ChannelSource.INVITATION
        // Contacts are added only when signed in and at least one name is given. The invite below
        // is handled independently of that check.
        if (client.isSignedIn() && names.isNotEmpty()) {
            client.runWhenReady { client.addContacts(names, true, source) }
        }
        if (invite != null) {
            client.runWhenReady {
                client.connectContact(invite, true, token, true, true)
            }
        }
    }
}
