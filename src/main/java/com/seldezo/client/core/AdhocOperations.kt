package com.seldezo.client.core

import app.roster.AdhocConversation

/**
 * Manages adhoc conversations.
 */
interface AdhocOperations {
    /**
     * Renames an adhoc conversation.
     */
    fun renameAdhoc(adhoc: AdhocConversation?, name: String)

    /**
     * Creates a new adhoc conversation.
     */
    fun createAdhoc(events: AdhocController.AdhocEvents, usernames: Array<String>, name: String?)

    /**
     * Adds members to adhoc conversation.
     */
    fun addUsers(events: AdhocController.AdhocEvents?, adhoc: AdhocConversation?, usernames: Array<String>)

    /**
     * Leaves an adhoc conversation.
     */
    fun leaveAdhoc(adhoc: AdhocConversation?)
}
