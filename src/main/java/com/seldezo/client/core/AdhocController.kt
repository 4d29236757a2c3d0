/*
 * Drives the client side of adhoc conversations. Renaming, creating, adding members and leaving
 * each send a request command from inside client.runWhenReady and finish in a second runWhenReady
 * callback. Server pushes arrive through receiveInvitation, handleConversationUpdate and
 * applyAdhocDetails. Each user-started flow reads client.channelName before queueing and compares
 * it again once the work runs, so results that arrive after a channel switch are dropped and
 * callers holding AdhocEvents get onReset. The shared helpers updateAdhoc, updateUsersCount and
 * updateSyncState apply JSON attributes to the local conversation, write history entries and store
 * the server's cts before client.syncContacts runs.
 */
package com.seldezo.client.core

import app.events.Event
import app.roster.AdhocConversation
import app.roster.ChannelUser
import app.roster.Contact
import contact.Contact.Companion as NameOrder
import app.expiry.PacketBuilder
import app.expiry.ProtocolParser
import app.session.BooleanHolder
import app.session.JsonUtils
import app.session.ObjectArrayList
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.core.ContentKind
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import org.json.JSONObject

/**
 * Manages adhoc conversations.
 */
class AdhocController(private val client: ClientCore) : AdhocOperations {

    /**
     * Callback type for createAdhoc and addUsers: onReady is called after a successful finish, and
     * onReset on every early exit or failure.
     */
    interface AdhocEvents : StatusListener

    /**
     * Renames an adhoc conversation.
     */
    override fun renameAdhoc(adhoc: AdhocConversation?, name: String) {
        if (adhoc == null) {
            return
        }

        Logger.logVerbose("Renaming $adhoc")
        // Captured before queueing so the queued block and the response callback can tell whether
        // the channel changed in between; on a mismatch both do nothing.
        val cn = client.channelName
        client.runWhenReady {
            if (cn == client.channelName && client.isSignedIn) {
                // The conversation is looked up again by name, so the rename acts on the live
                // contact-list entry rather than the passed object, and nothing happens if that
                // entry is gone.
                val conv = client.contacts.findConversation(adhoc.name)
                if (conv != null) {
                    // The rename starts locally and listeners are notified before the request is
                    // sent; the response closes it with endRename(true) or endRename(false), and
                    // only failure notifies listeners again.
                    conv.beginRename(name)
                    client.notifyContactChanged(true, conv)

                    val command = RenameConversationCommand(client, conv.name, name)
                    command.execute(null) {
                        client.runWhenReady {
                            if (cn == client.channelName) {
                                val json = command.response
                                val err = command.errorMessage
                                // Success needs both a response body and an empty error message; a
                                // body that comes with an error still counts as failure.
                                if (json != null && ImageUtils.isEmpty(err)) {
                                    conv.endRename(true)
                                    Logger.logVerbose("Renamed $conv")
                                    updateSyncState(json)
                                } else {
                                    conv.endRename(false)
                                    client.notifyContactChanged(true, conv)
                                    Logger.logWarning("Failed to rename $conv ($err)")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new adhoc conversation.
     */
    override fun createAdhoc(events: AdhocEvents, usernames: Array<String>, name: String?) {
        Logger.logVerbose("Creating adhoc [$name]")
        val cn = client.channelName
        client.runWhenReady {
            if (cn == client.channelName && client.isSignedIn) {
                val command = CreateConversationRequest(client, usernames, name)
                command.execute(null) {
                    client.runWhenReady { finishCreate(cn, events, command, name, usernames) }
                }
            } else {
                // The channel switched or the user signed out before the queued block ran, so no
                // request is sent and the caller is released with onReset.
                events.onReset()
            }
        }
    }

    /**
     * Adds members to adhoc conversation.
     */
    override fun addUsers(events: AdhocEvents?, adhoc: AdhocConversation?, usernames: Array<String>) {
        // A null conversation or an empty name list ends at once; events is optional, so nothing
        // is reported when it is null.
        if (adhoc == null || usernames.isEmpty()) {
            events?.onReset()
            return
        }

        Logger.logVerbose("Adding users to adhoc [${adhoc.name}]")
        val cn = client.channelName
        client.runWhenReady {
            if (cn != client.channelName) {
                events?.onReset()
            } else {
                val command = AdhocAddUsersRequest(client, adhoc, usernames)
                command.execute(null) {
                    client.runWhenReady { finishAddUsers(cn, events, command, adhoc, usernames) }
                }
            }
        }
    }

    /**
     * Leaves an adhoc conversation.
     */
    override fun leaveAdhoc(adhoc: AdhocConversation?) {
        if (adhoc == null) {
            return
        }

        Logger.logVerbose("Leaving $adhoc")
        val cn = client.channelName
        client.runWhenReady {
            if (cn != client.channelName || !client.isSignedIn) {
                return@runWhenReady
            }

            val id = adhoc.name
            // Local teardown happens before the server answers: the contact is closed, marked
            // inactive and put into the leaving state, and finishLeave later either removes it or
            // ends the leave with false.
            client.closeContact(adhoc)
            client.setContactActive(adhoc, false)
            adhoc.beginLeave()
            // Events 87 and 55 are posted here only when the recents had no entry to remove.
            if (!client.messages.remove(adhoc)) {
                client.postEvent(Event(87))
                client.postEvent(Event(55))
            }

            val command = LeaveConversationRequest(client, id)
            command.execute(null) {
                client.runWhenReady { finishLeave(cn, command, adhoc) }
            }
        }
    }

    /**
     * Updates adhoc conversation with provided attributes.
     */
    private fun updateAdhoc(adhoc: AdhocConversation, json: JSONObject, requestHistory: Boolean, actionHistory: Boolean): Boolean {
        // applyAttributes reports whether anything changed; only then is the contact list
        // refreshed, and listeners are told only when requestHistory is set.
        val changed = adhoc.applyAttributes(json)
        if (changed) {
            if (requestHistory) {
                client.notifyContactChanged(true, adhoc)
            }
            client.contacts.refresh()
        }

        // History is written only when actionHistory is set, a history exists and renamed_by is
        // non-empty.
        if (!actionHistory) {
            return changed
        }

        val history = client.history ?: return changed
        val renamedBy = json.optString("renamed_by", "")
        if (ImageUtils.isEmpty(renamedBy)) {
            return changed
        }

        // When NameOrder returns 0 for renamedBy and ownUsername, a local rename is recorded; any
        // other renamer is recorded as a plain ChannelUser built from that name.
        if (NameOrder(renamedBy, client.ownUsername) == 0) {
            history.addLocalChannelRename(adhoc, adhoc.displayName)
        } else {
            history.addChannelRename(adhoc, adhoc.displayName, ChannelUser.createPlain(renamedBy))
        }

        return changed
    }

    /**
     * Updates adhoc conversation members count.
     */
    private fun updateUsersCount(adhoc: AdhocConversation, json: JSONObject): Boolean {
        // -1 marks a missing field. Example: with subscribers 3, users_count 5 sets 5 and returns
        // true, while users_count 3 or a missing field returns false and leaves the count alone.
        val count = json.optInt("users_count", -1)
        if (count < 0 || count == adhoc.subscribers) {
            return false
        }

        adhoc.setSubscribers(count)
        return true
    }

    /**
     * Updates contact synchronization state.
     */
    private fun updateSyncState(json: JSONObject) {
        // optLong gives 0 when cts is absent, so a reply without it stores 0 as the last sync
        // value before syncContacts runs.
        client.contacts.setLastSync(json.optLong("cts"))
        client.syncContacts()
    }

    /**
     * Finishes adhoc conversation creation.
     */
    fun finishCreate(cn: String, events: AdhocEvents, command: CreateConversationRequest, name: String?, usernames: Array<String>) {
        // The channel and sign-in state are checked again because they may have changed while the
        // request was in flight.
        if (cn != client.channelName || !client.isSignedIn) {
            events.onReset()
            return
        }

        var error = command.errorMessage
        val json = command.response
        if (json != null) {
            val id: String = json.optString("id")
            // An empty or missing id counts as failure: error becomes "empty id" and the caller
            // gets onReset.
            if (!ImageUtils.isEmpty(id)) {
                val adhoc = AdhocConversation(id, name)
                Logger.logVerbose("Created $adhoc")
                adhoc.invitedBy = client.ownUsername
                // cts is scaled by 1000 before it is stored; for example, cts 12 gives invitedOn
                // 12000.
                adhoc.invitedOn = json.optLong("cts") * 1000
                client.contacts.addContact(adhoc)

                // With requestHistory true, listeners are notified if attributes changed; with
                // actionHistory false, renamed_by is kept out of history.
                updateAdhoc(adhoc, json, true, false)
                updateSyncState(json)
                client.postEvent(Event(55))

                // onReady fires before the new conversation is opened and shown.
                events.onReady()

                client.openContact(id, null, false)
                client.showContact(adhoc, null, null, ContentKind.None)

                val event = InternalEvent("adhoc_created")
                // The logged value is the number of listed usernames plus one; two usernames give
                // 3.
                event.putProperty2("value", usernames.size + 1)
                Analytics.getAnalytics().logEvent(event)

                val history = client.history
                history?.addChannelNames(adhoc, usernames)
                return
            }

            error = "empty id"
        }

        Logger.logWarning("Failed to create an adhoc [$name] ($error)")
        events.onReset()
    }

    /**
     * Finishes adhoc leave.
     */
    fun finishLeave(cn: String, command: LeaveConversationRequest, adhoc: AdhocConversation) {
        if (cn != client.channelName) {
            return
        }

        val json = command.response
        val error = command.errorMessage
        if (json != null && ImageUtils.isEmpty(error)) {
            Logger.logVerbose("Left $adhoc")
            adhoc.endLeave(true)
            client.contacts.remove(adhoc)
            client.onContactsChanged()
            updateSyncState(json)

            val account = AppGlobals.getCurrentAccount()
            val name = adhoc.name
            // A null conversation name is passed to the account as an empty string.
            account?.removeAdhoc(name ?: "")
            return
        }

        // On failure, endLeave(false) ends the leaving state, the sort order is set to 0 and event
        // 55 is posted.
        adhoc.endLeave(false)
        adhoc.setSortOrder(0)
        client.postEvent(Event(55))
        Logger.logWarning("Failed to leave $adhoc ($error)")
    }

    /**
     * Finishes adding users to adhoc conversation.
     */
    fun finishAddUsers(cn: String, events: AdhocEvents?, command: AdhocAddUsersRequest, adhoc: AdhocConversation, usernames: Array<String>) {
        if (cn != client.channelName) {
            events?.onReset()
            return
        }

        val json = command.response
        val error = command.errorMessage
        if (json != null && ImageUtils.isEmpty(error)) {
            // `or` does not short-circuit, so updateAdhoc runs even when the count already
            // changed; either change leads to a single notification.
            val changed = updateUsersCount(adhoc, json) or updateAdhoc(adhoc, json, false, false)
            if (changed) {
                client.notifyContactChanged(true, adhoc)
            }

            // Event 37 carrying the conversation is posted only when addMembers returns true.
            if (adhoc.addMembers(usernames)) {
                client.postEvent(Event(37, adhoc))
            }

            Logger.logVerbose("Added users to $adhoc")
            events?.onReady()
            return
        }

        Logger.logWarning("Failed to add users to $adhoc($error)")
        events?.onReset()
    }

    /**
     * Handles an incoming adhoc invitations.
     */
    fun receiveInvitation(json: JSONObject): String {
        // A missing or empty id gets an error JSON reply and changes nothing.
        val id: String = json.optString("id", "")
        if (ImageUtils.isEmpty(id)) {
            return PacketBuilder.buildErrorJson("invalid")
        }

        Logger.logVerbose("Received an invitation to adhoc $id")
        val exist = client.contacts.findConversation(id)
        // An unknown conversation is built from the whole JSON and added, with on_behalf as
        // inviter; a known one only has invited_by and invited_on refreshed, with invited_on
        // scaled by 1000.
        if (exist == null) {
            val conv = AdhocConversation.fromJson3(json) ?: run {
                Logger.logWarning("Can't add an adhoc (invalid attributes)")
                return PacketBuilder.buildErrorJson("invalid")
            }

            val onBehalf: String? = ImageUtils.emptyToNull(json.optString("on_behalf", ""))
            conv.invitedBy = onBehalf

            Logger.logVerbose("Adding $conv")
            client.contacts.addContact(conv)
            val history = client.history
            history?.addChannelInvites(conv, emptyArray(), ChannelUser.createPlain(onBehalf), conv.invitedOn)

            client.openContact(id, null, false)
            client.notifications.reset()
            client.actionSink?.notifyAdhocEvent(conv, conv.invitedBy)
        } else {
            exist.invitedBy = ImageUtils.emptyToNull(json.optString("invited_by", ""))
            exist.invitedOn = json.optLong("invited_on") * 1000
        }

        // Both branches end with event 55, a sync-state update and the literal success reply.
        client.postEvent(Event(55))

        updateSyncState(json)
        return "{\"status\":\"success\"}"
    }

    /**
     * Applies adhoc details.
     */
    fun applyAdhocDetails(adhoc: AdhocConversation, json: JSONObject) {
        val subscribers = json.optJSONArray("subscribers")
        if (subscribers != null) {
            // The subscriber ids go both to the conversation and to the current account's stored
            // subscribers, keyed by name, with a null name mapped to an empty string.
            val ids = JsonUtils.toStringList(subscribers, 5)
            adhoc.setMemberIds(ids)

            val account = AppGlobals.getCurrentAccount()
            val name = adhoc.name
            account?.setSubscribers(name ?: "", ids)
        }

        updateUsersCount(adhoc, json)
        updateAdhoc(adhoc, json, false, false)

        // Contacts are synced only after the contact list is initialized; details that arrive
        // earlier update the conversation without a sync.
        if (client.contacts.isInitialized) {
            client.syncContacts()
        }
    }

    /**
     * Handles conversation update.
     */
    fun handleConversationUpdate(incoming: Boolean, protocolParser: ProtocolParser?, msg: JSONObject) {
        val hasAdhoc = BooleanHolder()
        // processContactUpdate fills hasAdhoc and returns the affected contact; the adhoc work
        // below runs only when the holder is set and the contact has type 4.
        val contact = client.processContactUpdate(incoming, protocolParser, msg, "conversation_update", hasAdhoc)

        // Type 4 is an adhoc conversation
        if (hasAdhoc.isEnabled && contact != null && contact.type == 4) {
            val adhoc = contact as AdhocConversation
            // Here actionHistory is true, so a renamed_by field in the update is written to
            // history.
            val changed = updateUsersCount(adhoc, msg) or updateAdhoc(adhoc, msg, false, true)
            if (changed) {
                client.notifyContactChanged(true, adhoc)
            }

            val newUsers = JsonUtils.toStringArray(msg.opt("new_users"), 5)
            if (newUsers != null) {
                if (adhoc.addMembers(newUsers)) {
                    client.postEvent(Event(37, adhoc))
                }

                val history = client.history
                if (history != null) {
                    val invitedBy: String? = ImageUtils.emptyToNull(msg.optString("invited_by", ""))
                    // Members added by the own account (NameOrder returns 0) are recorded as plain
                    // names; others are recorded as invites from invited_by with time 0.
                    if (NameOrder(client.ownUsername, invitedBy) == 0) {
                        history.addChannelNames(adhoc, newUsers)
                    } else {
                        history.addChannelInvites(adhoc, newUsers, ChannelUser.createPlain(invitedBy), 0)
                    }
                }
            }

            val usersLeftRaw = msg.optJSONArray("users_left")
            if (usersLeftRaw != null) {
                val usersLeft = JsonUtils.toStringArray(usersLeftRaw, 5)
                if (usersLeft != null) {
                    val changed1 = adhoc.userList.removeUsers(null, null, usersLeftRaw, client.contacts, adhoc)
                    // changed2 combines both removal results, so event 37 is posted once if either
                    // the user list or the member set reports a change.
                    val changed2 = adhoc.memberSet.removeUsers(null, null, usersLeftRaw, client.contacts, adhoc) or changed1
                    if (changed2) {
                        client.postEvent(Event(37, adhoc))
                    }

                    val history = client.history
                    history?.removeChannelNames(adhoc, usersLeft)
                }
            }

            // The sync state is updated only for adhoc updates; other contact updates stop after
            // processContactUpdate.
            updateSyncState(msg)
        }
    }

    /**
     * Reports adhoc conversations that were invited by other people.
     */
    fun notifyUsersOnBehalf(list: ObjectArrayList) {
        // Without a history nothing is recorded; each list entry is cast to AdhocConversation.
        val history = client.history ?: return
        for (i in 0 until list.size) {
            val adhoc = list[i] as AdhocConversation
            val invitedBy = adhoc.invitedBy
            // Conversations whose invitedBy matches the own username under NameOrder are skipped;
            // each other one gets an invite entry with its invitedOn time.
            if (NameOrder(invitedBy, client.ownUsername) != 0) {
                history.addChannelInvites(adhoc, emptyArray(), ChannelUser.createPlain(invitedBy), adhoc.invitedOn)
            }
        }
    }
}
