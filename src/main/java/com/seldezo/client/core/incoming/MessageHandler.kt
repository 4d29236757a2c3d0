package com.seldezo.client.core.incoming

import chat.messages.Message

/**
 * Process a message of the specified type.
 */
abstract class MessageHandler<T : Message>(private val environment: MessageEnvironment?) : MessagePredicate<T> {
    /**
     * A missing environment or a filtered message is rejected without calling handle. Plugins are
     * notified only when handle returns true.
     */
    override fun accept(message: T): Boolean {
        val environment = this.environment
        if (environment == null || environment.isFiltered(message)) {
            return false
        }

        // Call the concrete handler
        val result = handle(message, environment)
        if (result) {
            // Let the plugins know that the message was handled
            environment.pluginHost.onTextMessage(message)
        }
        return result
    }

    /**
     * Handle the message.
     *
     * @return true if the message was processed (accepted); false if not
     */
    protected abstract fun handle(message: T, environment: MessageEnvironment): Boolean
}
