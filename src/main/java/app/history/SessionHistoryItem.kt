/*
 * Models a session entry of type 8192 in the message history. It holds a direction, a caller
 * source, a details text, a merged flag and an optional connection state. The indexed accessors
 * map flag index 9 to merged, flag index 3 to the connection state and text index 7 to the
 * details, and hand other text indices to MessageItem. setLabel and setTextFor both write the
 * details that description returns, and getNotificationInfo combines direction, merged and state
 * to choose a string key.
 */
package app.history

import app.roster.ChannelUser as RosterChannelUser
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ContactNames
import contact.ChannelUser

class SessionHistoryItem : MessageItem {

    constructor(outgoing: Boolean) : super() {
        this.outgoing = outgoing
        this.finished = true
    }

    constructor(
        isOutgoing: Boolean,
        contactUsername: String?,
        caller: RosterChannelUser?,
        details: String?,
        historyId: String,
        timestamp: Long
    ) : this(isOutgoing, contactUsername, caller, details, historyId, timestamp, true, null)

    constructor(
        isOutgoing: Boolean,
        contactUsername: String?,
        caller: RosterChannelUser?,
        details: String?,
        historyId: String,
        timestamp: Long,
        connectionState: MessageItem.ConnectionState?
    ) : this(isOutgoing, contactUsername, caller, details, historyId, timestamp, false, connectionState)

    /**
     * The six-argument constructor reaches this one with merged true and no connection state, and
     * the seven-argument one with merged false. The second argument to super is always true,
     * whatever isOutgoing is.
     */
    private constructor(
        isOutgoing: Boolean,
        contactUsername: String?,
        caller: RosterChannelUser?,
        details: String?,
        historyId: String,
        timestamp: Long,
        merge: Boolean,
        connectionState: MessageItem.ConnectionState?
    ) : super(timestamp, true, historyId) {
        this.outgoing = isOutgoing
        this.name = contactUsername
        this.finished = true
        this.callInfo = caller
        this.merged = merge
        this.details = details
        this.connectionState = connectionState
    }

    override fun setLabel(details: String?) {
        this.details = details
    }

    override fun setSource(source: RosterChannelUser?) {
        this.callInfo = source
    }

    /**
     * Property initializers run before any constructor body, so the constructor assignments
     * replace these defaults rather than being overwritten by them.
     */
    private var outgoing: Boolean = false
    private var callInfo: RosterChannelUser? = null
    private var merged: Boolean = false
    private var details: String? = null
    private var connectionState: MessageItem.ConnectionState? = null

    override fun setFlagFor(i: Int, value: Int) {
        // For index 9, any nonzero value sets merged. For index 3, only the value 1 means
        // DISCONNECT, and any other value clears the state.
        when (i) {
            9 -> this.merged = value != 0
            3 -> this.connectionState = if (value == 1) MessageItem.ConnectionState.DISCONNECT else null
            else -> { /* no-op */ }
        }
    }

    override fun setTextFor(i: Int, value: String?) {
        if (i == 7) {
            this.details = value
        } else {
            super.setTextFor(i, value)
        }
    }

    override val description: String? get() = this.details

    override fun isTextKind(i: Int): Boolean = i == 7 || super.isTextKind(i)

    fun getConnectionState(): MessageItem.ConnectionState? = this.connectionState

    fun isMerged(): Boolean = this.merged

    override val type: Int = 8192

    override fun getFile(): RosterChannelUser? = this.callInfo

    override val presence: ChannelUser? get() = this.callInfo

    /**
     * A notification shows this text as is (NotificationItem, type 8192), as the status notification
     * words it: a received item (direction flag true) names its author in %user%, an own one is "by you".
     */
    override fun getNotificationInfo(): String? {
        val strings = AppGlobals.getNetworkFactory()
        // merged is checked before the disconnect state, so a merged item always uses an initiated
        // key. For example, outgoing false, merged false and state DISCONNECT select
        // notification_emergency_you_disconnected. A missing string makes the result null.
        val disconnect = this.connectionState == MessageItem.ConnectionState.DISCONNECT
        return if (this.outgoing) {
            strings.getString(if (this.merged) "notification_emergency_initiated" else if (disconnect) "notification_emergency_user_disconnected" else "notification_emergency_ended")
                ?.replace("%user%", ContactNames.getContactLabel(this.callInfo) ?: "")
        } else {
            strings.getString(if (this.merged) "notification_emergency_initiated_by_you" else if (disconnect) "notification_emergency_you_disconnected" else "notification_emergency_ended_by_you")
        }
    }

    /**
     * Unknown indices read as 0, which matches what setFlagFor ignores.
     */
    override fun getFlag(i: Int): Int {
        return when (i) {
            9 -> if (this.merged) 1 else 0
            // Returns whatever MessageItem.ConnectionState.codeOf gives for the state, including a
            // null state.
            3 -> MessageItem.ConnectionState.codeOf(this.connectionState)
            else -> 0
        }
    }

    override val isReady: Boolean get() = this.outgoing

    override fun getTextFor(i: Int): String {
        // Null details (and a null body, which the SQLite index stores too) read back as an empty string.
        return if (i == 7) (this.details ?: "") else (super.getTextFor(i) ?: "")
    }

    override fun isVoice(i: Int): Boolean {
        // True only for flag indices 9 and 3.
        return if (i != 9) i == 3 else true
    }

}
