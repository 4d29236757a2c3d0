/*
 * Builds a call entry for the message history as a MessageItem, with caller details that depend on
 * the call direction and the type code. The full constructor fills in name, id, caller, timestamp
 * and the caller source, while the short one sets only direction and type. The getters then return
 * the stored source as both file and presence, and the caller string as avatarUrl.
 */
package app.history

import app.roster.ChannelUser as RosterChannelUser
import app.device.Clock
import contact.ChannelUser
import contact.Contact

class CallHistoryItem : MessageItem {

    constructor(
        type: Int,
        contact: Contact,
        callerName: String,
        callerId: String?,
        avatarUrl: ChannelUser?,
        isOutgoing: Boolean,
        timestamp: Long
    ) : super(Clock.getBaseTime(), isOutgoing, HistoryManager.currentAccountId()) {
        // Every constructor must assign outgoing and type because neither has an initializer;
        // isReady reports this flag.
        this.outgoing = isOutgoing
        this.type = type
        // Only outgoing calls with type 65536 or 131072 get a source, so in every other case
        // callInfo stays null. For 65536, a ChannelUser that is not the roster subtype also leaves
        // it null.
        when {
            isOutgoing && type == 65536 -> {
                val user = avatarUrl as? RosterChannelUser
                this.callInfo = user
            }
            isOutgoing && type == 131072 -> {
                this.callInfo = RosterChannelUser.createPlain(callerName)
            }
        }
        this.finished = true
        this.caller = callerName
        this.name = contact.name
        this.itemId = callerId
        // The base constructor received the clock's base time, and this assignment then replaces
        // the timestamp with the given value.
        this.timestamp = timestamp
    }

    constructor(isOutgoing: Boolean, type: Int) : super(Clock.getBaseTime(), isOutgoing, HistoryManager.currentAccountId()) {
        this.outgoing = isOutgoing
        this.type = type
    }

    override val type: Int
    private var callInfo: RosterChannelUser? = null
    private var caller: String? = null
    private val outgoing: Boolean

    override fun setSource(source: RosterChannelUser?) {
        callInfo = source
    }

    override fun setAvatarUrl(caller: String) { this.caller = caller }

    override val avatarUrl: String? get() = this.caller

    override fun getFile(): RosterChannelUser? = callInfo

    override val presence: ChannelUser? get() = callInfo

    override val isReady: Boolean get() = outgoing
}
