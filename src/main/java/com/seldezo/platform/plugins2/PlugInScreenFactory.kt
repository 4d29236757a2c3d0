/*
 * Builds the unattended-conversation tracker for a plug-in environment. It wires a
 * ConversationNotifier, which navigates through MainActivityNavigator, and a
 * ContactNotificationFactory, fed with the user's own name and the contact list, into
 * UnattendedConversations. The configured timeout between conversations is passed along. The final
 * flag is on when the factory was created enabled or the environment is a tablet.
 */
package com.seldezo.platform.plugins2

import app.contacts.avatar.ContactImageProvider
import app.gallafen.ConversationNotifier
import app.gallafen.ConvoTracker
import app.gallafen.TrackerFactory
import app.gallafen.UnattendedConversations
import app.roster.ContactList
import com.seldezo.platform.AppGlobals
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.navigation.MainActivityNavigator
import com.seldezo.ui.notifications.ContactNotificationFactory

class PlugInScreenFactory(private val enabled: Boolean) : TrackerFactory {

    override fun create(environment: PlugInEnvironment, profileImages: ContactImageProvider): ConvoTracker {
        val conversationNotifier = ConversationNotifier(
            environment.notificationManager,
            MainActivityNavigator(environment.context),
            environment.fileSystem,
            environment.sessions
        )
        val client = AppGlobals.getClient()
        // With no client or no own username, an empty username is used. With no client, a new
        // ContactList stands in for the contacts, so the tracker can still be built.
        var username = ""
        if (client != null) {
            val ownUsername = client.ownUsername
            if (ownUsername != null) {
                username = ownUsername
            }
        }
        val contacts = AppGlobals.getClient()?.contacts ?: ContactList()
        val contactNotificationFactory = ContactNotificationFactory(username, contacts, environment.fileSystem, AppGlobals.getConfig())
        return UnattendedConversations(
            conversationNotifier,
            profileImages,
            contactNotificationFactory,
            AppGlobals.getConfig().getTimeoutBetweenConversations(),
            environment.images,
            environment.logger,
            environment.httpClient,
            enabled || environment.isTablet
        )
    }
}
