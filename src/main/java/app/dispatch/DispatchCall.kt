package app.dispatch

import app.device.Clock
import chat.messages.Message

data class DispatchCall(
    val id: Long,
    var status: CallStatus,
    val user: String,
    var dispatcher: String,
    val userDisplayName: String? = null,
    val messages: List<Message> = emptyList(),
) {
    /**
     * Timestamp when a call is taken by a dispatcher
     */
    var takenTime: Long = -1
        private set

    /**
     * Timestamp when a call ends
     */
    var endedTime: Long = -1
        private set

    /**
     * Reason why the call was ended
     */
    var endReason: String? = null

    /**
     * A timestamp in client time, when a call is created
     */
    val creationTime: Long = Clock.getBaseTime()

    /**
     * Time of the last message, or the current time if there are no messages.
     */
    val lastActivityTime: Long = messages.lastOrNull()?.messageId ?: Clock.getBaseTime()

    /**
     * A count of the messages associated with the call.
     */
    var messageCount: Int = messages.size

    /**
     * Time of the last message, falling back to the call creation (client) time if there are no messages.
     */
    val lastMessageTime: Long
        get() = messages.lastOrNull()?.messageId ?: creationTime

    /**
     * A null localId always counts. A localId is only checked against the constructor's messages,
     * not earlier addMessage calls, so repeat ids count again.
     */
    fun addMessage(localId: Int?) {
        localId
            ?.let {
                if (messages.any { message ->
                        message.flags == localId
                    }) {
                    // Non-local return from addMessage, so a message already in the list leaves
                    // messageCount unchanged.
                    return
                }
            }
        messageCount++
    }

    fun markTaken() {
        this.takenTime = Clock.getBaseTime()
    }

    fun markEnded() {
        this.endedTime = Clock.getBaseTime()
    }

    /**
     * Creates a fresh object. creationTime resets to now, messageCount restarts at messages.size,
     * and endReason is not carried over.
     */
    constructor(toCopy: DispatchCall) : this(
        id = toCopy.id,
        status = toCopy.status,
        user = toCopy.user,
        dispatcher = toCopy.dispatcher,
        userDisplayName = toCopy.userDisplayName,
        messages = toCopy.messages
    ) {
        // The setters are private, so the copy constructor is the only way to carry these
        // timestamps into a new instance.
        this.takenTime = toCopy.takenTime
        this.endedTime = toCopy.endedTime
    }

}
