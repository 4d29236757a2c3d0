/*
 * Fetches image bytes and starts image downloads for incoming messages. loadImage sends a control
 * request over the client and uses a ChunkConcatenator to join the streamed chunks. sendImage
 * takes each download field from the ImageMessage when one is given, and otherwise from the
 * ChatMessage. If the fields are incomplete, it records the failure. If they are complete, it runs
 * a DownloadRequest on the background runner, with a DownloadCompletion as the step that follows.
 * Both helpers reach back through environment and imageEnvironment.
 */
package com.seldezo.client.core.incoming

import app.history.ImageMessage
import app.roster.ChannelUser
import app.roster.Contact
import app.device.Clock
import chat.messages.ChatMessage
import com.seldezo.platform.StringUtils

class ImageDownloader(
    internal val environment: MessageEnvironment,
    internal val imageEnvironment: AppEnvironment
) : ImageLoader {
    override fun loadImage(url: CharSequence?, onComplete: (ByteArray?) -> Unit) {
        // The listener is set before sendControl so that chunks for this request reach the
        // concatenator; onComplete gets null on error or empty data.
        with(imageEnvironment.getClient()) {
            setListener(ChunkConcatenator(onComplete))
            sendControl(url.toString(), null, true, true, null)
        }
    }

    override fun sendImage(
        message: ChatMessage?,
        contact: Contact,
        image: ImageMessage?,
        small: Boolean,
        messageId: String?,
        notify: Boolean
    ) {
        val database = environment.contactDatabase
        val userName = environment.userName
        val contactList = environment.userInfo
        // If both image and message are null, id and size become 0.
        val id = image?.timestamp ?: message?.timestamp ?: 0L
        val size = image?.size ?: message?.startTime ?: 0L
        val name = if (image != null) image.sender else message?.source
        val contentType = if (image != null) "image/jpeg" else message?.fileName
        val id2 = if (image != null) image.id else messageId
        val parts = if (image != null) image.parts else message?.tags
        val name2 = if (image != null) image.source else message?.source2
        val user = if (image != null) image.file else message?.authorInfo as ChannelUser?
        val subchannel = if (image != null) image.subchannel else message?.language
        val sid = if (image != null) image.getTextFor(1) else message?.subject

        // Without name2, parts or id2 no request is made; the item gets status 1 at a single base
        // time, and the method returns.
        if (StringUtils.isEmpty(name2) || parts == null || StringUtils.isEmpty(id2)) {
            environment.markFailed(name2, "failed (missing an id)", notify, true)
            val baseTime = Clock.getBaseTime()
            environment.history.updateStatus(contact, id2, 1, baseTime)
            if (database != null && image != null) {
                database.updateStatus(image, 1, baseTime)
            }
            if (notify) {
                environment.clearMessages()
            }
            return
        }

        environment.markFailed(name2, if (small) "downloading small" else "downloading large", notify, false)

        // Positional order matters here: name2 becomes the request's name, name becomes its
        // source, and id becomes its timestamp.
        val request = DownloadRequest(database, this, userName, contactList, contact, name2, notify, id, image, id2, user, subchannel, sid, parts, name, size, contentType, message, small, imageEnvironment.client2)
        // The same request object is handed to the completion, which then reads isDone,
        // errorMessage and isNotFound from it.
        request.execute(imageEnvironment.backgroundRunner, DownloadCompletion(database, this, userName, contactList, contact, request, image, name2, id2, notify, small))
    }
}
