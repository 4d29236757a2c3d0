/*
 * Implements that contract over a ClientCore held through a SoftReference, so once the client is
 * collected every query yields null or false. Member lookup takes ids from the conversation, then
 * the current account, then the participants, and then builds users from them.
 */
package com.seldezo.ui

import app.roster.AdhocConversation
import app.roster.User
import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.ClientCore
import com.seldezo.platform.AppGlobals
import java.lang.ref.SoftReference

class AdhocContactProviderImpl(client: ClientCore) : AdhocContactProvider {
    private val clientRef = SoftReference<ClientCore>(client)
    private fun getClient() : ClientCore? {
        return clientRef.get()
    }

    override fun findContacts(adhoc: AdhocConversation): List<User>? {
        // Without a client or a session no source is tried; otherwise the first non-null source
        // wins, and a null conversation name is looked up as an empty string.
        var members: List<String>? = if (getClient() == null || ClientCore.getSession() == null) {
            null
        } else {
            adhoc.memberIds
                ?: AppGlobals.currentAccount?.getMembers(adhoc.name ?: "")
                ?: adhoc.participants
        }
        if (members == null) {
            return null
        }

        val result: List<User>? = getClient()?.contacts?.buildContactList(members, null, 4)
        return result
    }

    override fun getLocalName(): String? {
        return getClient()?.ownUsername
    }

    override fun isOnline(): Boolean {
        // Comparing with false makes a missing client count as offline, since null == false is
        // false.
        return getClient()?.isReconnecting == false
    }

    override fun getProfile(): ContactRecord? {
        return getClient()?.account?.currentChannel
    }
}
