/*
 * Image message built around a NewsItemMessage that carries the news id and an optional raw
 * payload, which is written into the image cache the first time canPlay runs; Factory picks this
 * type only for NewsItemMessage inputs.
 */
package com.seldezo.client.core.news

import app.history.ImageDiskCache
import app.history.ImageMessage
import app.history.MessageFactory
import app.history.RingBufferFile
import chat.messages.ChatMessage

class NewsPayloadMessage(
    message: NewsItemMessage,
    private var payload: ByteArray?
) : ImageMessage(message) {
    /**
     * Set through setAutoSignIn and reported back as isDeleted.
     */
    private var ready: Boolean = false

    init {
        setNewsId(message.newsId)
        setStatus(2)
        setState(1)
    }

    override fun setAutoSignIn(value: Boolean) {
        ready = value
    }

    override fun canPlay(file: RingBufferFile?, cache: ImageDiskCache?): Boolean {
        // The payload is cleared after one attempt, so later calls, or a null payload, return
        // true; the first call succeeds only when the cache returned at least one entry.
        val bytes = payload ?: return true
        val writers = cache?.storeEntries(this, bytes, bytes)
        payload = null
        return writers != null && writers.isNotEmpty()
    }

    override val isDeleted: Boolean get() {
        return ready
    }

    object Factory : MessageFactory {
        override fun createMessage(message: ChatMessage, payload: ByteArray?): ImageMessage {
            return if (message is NewsItemMessage) {
                NewsPayloadMessage(message, payload)
            } else {
                ImageMessage(message)
            }
        }
    }
}
