package com.seldezo.client.core.incoming

import app.common.messages.Message

/**
 * accept returns true for a message that matches; the bound limits T to Message subtypes.
 */
interface MessagePredicate<T : Message> {
    fun accept(message: T): Boolean
}
