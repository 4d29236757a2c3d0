/*
 * A generic test that says whether to accept a message of type T.
 */
package com.seldezo.client.core.incoming

import chat.messages.Message

interface MessagePredicate<in T : Message> {
    fun accept(message: T): Boolean
}
