/*
 * Logs an internal "bot_deleted" analytics event when the contact handed to it is the news bot.
 */
package com.seldezo.client.core.news

import app.chat.item.ContactHandler
import app.roster.Contact
import app.roster.NewsBotContact
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.params.BundleWrapper

class BotDeletedListener(private val analytics: Analytics) : ContactHandler {
    override fun accept(contact: Contact) {
        // Only the id is compared, so any contact carrying the news bot's id counts as the bot.
        if (contact?.id == NewsBotContact.id) {
            val event = InternalEvent("bot_deleted")
            analytics.logEvent(BundleWrapper(event))
        }
    }
}
