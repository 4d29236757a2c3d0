/*
 * Pulls the messages of every call in an active channel into local history or the download queue.
 * startDownload walks the calls under a lock on the queue and hands each message to
 * downloadMessage. That method skips messages with no alias or an existing history match, writes
 * alert, text and voice messages into history, and sends the rest to the image processor or, for
 * contact messages, into MediaStorage and the audio queue.
 */
package com.seldezo.client.core.dispatch

import app.media.MediaStorage
import app.roster.ChannelContact
import app.roster.ChannelUser
import app.history.HistoryManager
import app.history.MessageRecord
import app.history.TaskQueue
import app.history.UploadCallback
import app.history.VideoMessage
import app.dispatch.CallDownloader
import app.dispatch.DispatchChannel
import chat.messages.ChatHistoryItem
import chat.messages.ChatMessage
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.VoiceMessage
import com.seldezo.client.core.ClientState
import com.seldezo.client.core.incoming.MessageDetails
import com.seldezo.client.core.incoming.MessagePredicate
import com.seldezo.core.Logger

class MessageDownloader(
    private val history: HistoryManager?,
    private val audioDownloader: TaskQueue,
    private val imageProcessor: MessagePredicate<ChatMessage>
) : CallDownloader {

    /**
     * Queued downloads ignore their outcome; each frees its slot in the queue.
     */
    private val noOpCompletion = object: UploadCallback{
        // Runs for success and failure alike and only calls onJobFinished, so each finished job
        // frees its place in the queue.
        override fun onComplete(success: Boolean, message: MessageRecord?) {
            audioDownloader.onJobFinished()
        }
    }

    override fun startDownload(channel: DispatchChannel) {
        if (channel.state?.isActive() != true) return
        // Locking on the queue object makes concurrent startDownload calls, and other code locking
        // the same queue, wait until all messages are handed off.
        synchronized(audioDownloader) {
            // The channel state is iterated as a sequence of calls, and their message lists are
            // joined into one stream.
            channel.state?.flatMap { call -> call.messages }?.forEach {
                downloadMessage(it)
            }
        }
    }


    private fun downloadMessage(message: Message) {
        // The alias is needed later as the download source, so a message without one is only
        // logged.
        if (message.alias == null) {
            Logger.getInstance().logDebug("(DISPATCH) No url provided for message from ${message.messageId}")
            return
        }

        // When history is null this check is skipped and no duplicate is detected.
        history?.findItemByTag(message.contact, message.authorInfo?.name, message.type, message.messageId)
            ?.let {
                Logger.getInstance().logWarning("(DISPATCH) Not downloading message from ${message.alias} - a matching message already existed in the message history.")
                return
            }

        // Casts to ChannelContact throw ClassCastException when the message's contact is another
        // type.
        val item = when (message) {
            is MessageDetails -> {
                history?.addReceivedAlert(message.text, message.contact as ChannelContact, message.messageId,
                    message.subject, message.durationMs, null, message.level, message.authorInfo as? ChannelUser, message.count
                )
            }
            is ChatHistoryItem -> {
                history?.addReceivedText(message.text, message.contact as ChannelContact, message.messageId,
                    message.createdAt, message.subject, message.durationMs, null, message.authorInfo as? ChannelUser, message.count, 0L
                )
            }
            is VoiceMessage -> {
                // A voice message always yields a non-null record, even with no history, so it
                // never reaches the download code below.
                val record = VideoMessage(message)
                history?.saveItem(record)
                record
            }
            else -> null
        }

        // A non-null item means the message was recorded in history, so no media download is
        // started. Messages of other types, and alert or text messages whose history call yields
        // null, continue below.
        if (item != null) return

        if (message is ChatMessage) {
            imageProcessor.accept(message)
        } else if (message is ContactMessage) {
            // The record uses the "audio" type and takes its stream name from the codecs by the
            // message's attempts count.
            MessageRecord(message.messageId, message.authorInfo?.name ?: message.contact?.name, message.recipient, "audio",
                ClientState.getCodecs().getStreamName(message.attempts), message.payload, -1, message.priority,
                message.key, message.alias, null, null, null, 0L, null, message.timeMs, 0, 0).let { record ->
                MediaStorage.saveAudio(record, null, message.contact as ChannelContact)
                audioDownloader.enqueue(record, message.alias, message.contact as ChannelContact, noOpCompletion)
            }
        } else {
            Logger.getInstance().logDebug("(DISPATCH) Unable to attempt download for $message")
        }
    }

}
