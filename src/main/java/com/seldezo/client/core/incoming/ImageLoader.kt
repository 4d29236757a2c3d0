/*
 * Contract for fetching image bytes by URL through a callback, and for sending an image message to
 * a contact.
 */
package com.seldezo.client.core.incoming

import chat.messages.ChatMessage
import app.history.ImageMessage

interface ImageLoader {
    fun loadImage(url: CharSequence?, onComplete: (ByteArray?) -> Unit)

    fun sendImage(message: ChatMessage?, contact: app.roster.Contact, image: ImageMessage?,
        needSmall: Boolean, hid: String?, retrying: Boolean)
}
