package com.seldezo.client.core.incoming

import chat.messages.ChatHistoryItem

// Level, emergency id and broadcast flag of a message
interface MessageDetails: ChatHistoryItem {

    /**
     * TextMessageParser sets this to 0 for non-channel contacts.
     */
    val level: Int

    val emergencyId: String?

    val isBroadcast: Boolean
}
