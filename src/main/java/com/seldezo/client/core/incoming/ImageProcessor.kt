package com.seldezo.client.core.incoming

import app.cache.ImageListener
import chat.messages.ChatMessage

/**
 * Handles an incoming image message: fetches its image from the message source through the image
 * loader, then refreshes the UI; a missing image is reported to the listener (tagged with
 * the given tag, else the message) under the given name, else the sender's display name.
 */
class ImageProcessor(
    environment: MessageEnvironment?,
    private val loader: ImageLoader,
    private val tag: Any?,
    private val name: String?,
    private val listener: ImageListener?
) : MessageHandler<ChatMessage>(environment) {
    override fun handle(message: ChatMessage, environment: MessageEnvironment): Boolean {
        val source = message.source ?: return false
        loader.loadImage(source) { bytes ->
            if (bytes == null) listener?.onNoImage(tag ?: message, 0, name ?: message.displayName ?: "")
            else environment.postToMain { environment.refreshUi() }
        }
        return true
    }
}
