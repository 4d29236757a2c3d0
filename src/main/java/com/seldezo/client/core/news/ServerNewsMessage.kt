/*
 * Fixed-value ChatHistoryItem for a news bot entry from the server, typed 4096, with its numeric
 * id parsed from the server id string.
 */
package com.seldezo.client.core.news

import app.roster.Contact
import app.roster.NewsBotContact
import chat.messages.ChatHistoryItem
import contact.ChannelUser

class ServerNewsMessage(
    contact: Contact,
    override val text: String,
    serverId: String,
    override val messageId: Long,
    override val createdAt: Long,
    override val updatedAt: Long
) : ChatHistoryItem {

    override val contact: Contact = contact
    override val subject: String = serverId
    /**
     * A non-numeric server id such as "abc" gives id 0.
     */
    override val id: Long = serverId.toLongOrNull() ?: 0
    override val count: Int = 1
    override val type: Int = 4096
    override val alias: String? = null
    override val recipient: String? = NewsBotContact.name
    /**
     * durationMs is set to the same value as id.
     */
    override val durationMs: Long = id
    override val endMs: Long = -1
    override val flags: Int = -1
    override val startMs: Long = 0
    override val title: String? = null
    override val isPlayed: Boolean = false
    override val authorInfo: ChannelUser? = null
}
