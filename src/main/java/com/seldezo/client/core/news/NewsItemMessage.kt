/*
 * Adapts a NewsItem to the ChatMessage interface so a news entry can be handled like a chat
 * message from the news bot, with the server id as subject and a caller-supplied sequence as
 * timestamp; most other fields are fixed constants or null.
 */
package com.seldezo.client.core.news

import app.roster.NewsBotContact
import chat.messages.ChatMessage
import contact.ChannelUser
import contact.Contact as ContactInfo

class NewsItemMessage(
    newsItem: NewsItem,
    private val serverId: String,
    private val sequence: Long
) : ChatMessage {

    /**
     * messageId and startTime both come from the news item's timestamp, so two items with equal
     * timestamps share a messageId.
     */
    override val messageId: Long = newsItem.timestamp

    val newsId: Long = newsItem.id

    override val startTime: Long = newsItem.timestamp

    override val subject: String
        get() = serverId

    override val contact: ContactInfo = newsItem.contact

    override val recipient: String? = NewsBotContact.name

    override val body: CharSequence? = newsItem.title

    /**
     * Returns the constructor's sequence, not the news item's time.
     */
    override val timestamp: Long
        get() = sequence

    override val displayName: String?
        get() = null

    /**
     * summary takes the item's body, while body takes its title.
     */
    override val summary: CharSequence? = newsItem.body

    override val tags: Array<String> = emptyArray()

    override val isDelivered: Boolean
        get() = false

    override val type: Int = 8

    override val flags: Int
        get() = -1

    override val retryCount: Int
        get() = 0

    override val messageText: String?
        get() = null

    override val conversationContact: ContactInfo?
        get() = null

    override val duration: Long
        get() = 0

    override val source2: String?
        get() = null

    override val language: String?
        get() = null

    override val alias: String?
        get() = null

    override val fileName: String?
        get() = null

    override val source: String?
        get() = null

    override val authorInfo: ChannelUser?
        get() = null

    override val isPlayed: Boolean
        get() = false

    override val startMs: Long
        get() = 0

    override val endMs: Long = -1
}
