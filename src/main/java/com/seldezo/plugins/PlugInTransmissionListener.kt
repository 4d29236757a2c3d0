/*
 * Callbacks for voice stream starts and ends, session ends, and sent, received and text messages.
 * Each method takes the matching type from chat.messages.
 */
package com.seldezo.plugins

import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.OutgoingMessage
import chat.messages.VoiceInEnd
import chat.messages.VoiceOutEnd
import chat.messages.VoiceOutStart

/** Listener for stream and message events  */
interface PlugInTransmissionListener {
    fun onStreamStart(start: VoiceOutStart)

    fun onStreamEnd(end: VoiceOutEnd)

    fun onSessionEnd(end: VoiceInEnd)

    fun onMessageSent(message: ContactMessage)

    fun onMessageReceived(message: OutgoingMessage)

    fun onTextMessage(message: Message)
}
