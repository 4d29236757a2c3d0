/*
 * Builds message sent, received and listened events and exposes them as AnalyticsEvent by
 * forwarding to a wrapped InternalEvent. The private constructor means instances come only from
 * MessageEventFactory, reached directly or through the companion's sentMessage. Each factory
 * method creates an InternalEvent named per keys 2 and 4, adds flag 4, then fills properties,
 * wrapping most detail values in MaskedValue with key 2. Helpers turn the audio router state and
 * the button source type into the short labels stored in those properties.
 */
package com.seldezo.client.core.analytics

import android.os.Bundle
import com.seldezo.client.core.IncomingMessage
import com.seldezo.client.core.OutgoingVoiceMessage
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.pttbuttons.ConnectionProvider
import com.seldezo.platform.buttons.AinaButton
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.PttButton
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.MaskedValue
import app.core.audio.AudioRouter
import app.history.AbstractItem
import app.roster.Contact
class MessageEvent private constructor(private val event: InternalEvent) : AnalyticsEvent {
    override fun toString(): String {
        return event.toString()
    }

    override val isEnabled: Boolean
        get() = event.isEnabled

    /**
     * Returns the inner InternalEvent rather than this wrapper, so chained calls continue on it.
     */
    override fun addProperty(key: String, value: Any?): AnalyticsEvent {
        event.putProperty2(key, value)
        return event
    }

    override fun toBundle(namespace: Int): Bundle {
        return event.toBundle(namespace)
    }

    override fun describe(namespace: Int): String {
        return event.describe(namespace)
    }

    override fun toMap(namespace: Int): Map<String, Any> {
        return event.toMap(namespace)
    }

    override val properties: Map<String, Any>
        get() = event.properties
    override val flags: Int
        get() = event.flags

    override fun getName(namespace: Int): String {
        return event.getName(namespace)
    }

    object MessageEventFactory {
        /**
         * When audio is playing the route is not read and the result is "wired"; otherwise
         * earpiece, speaker and bluetooth routes get their names, and NONE or any other route
         * gives "[unknown]".
         */
        private fun audioMode(audio: AudioRouter): String {
            if (audio.isPlaying) {
                return "wired"
            }
            val route = audio.route
            return when (route) {
                AudioRouter.Route.EARPIECE -> "earpiece"
                AudioRouter.Route.SPEAKER -> "speaker"
                AudioRouter.Route.BLUETOOTH -> "bluetooth"
                AudioRouter.Route.NONE -> "[unknown]"
                else -> "[unknown]"
            }
        }

        /**
         * A playing router reports "headphones"; otherwise a null or empty label gives "[none]", a
         * label starting with "APTT" gives "aina", and any other label is returned unchanged.
         */
        private fun audioAccessory(audio: AudioRouter): String {
            if (audio.isPlaying) {
                return "headphones"
            }
            val label = audio.label
            if (label.isNullOrEmpty()) {
                return "[none]"
            }
            return if (label.startsWith("APTT")) "aina" else label
        }

        fun voiceSent(context: OutgoingVoiceMessage): MessageEvent {
            val route = context.route
            // For a route that is not a HardwarePttButton, hardwareKeyCode is null, matches none
            // of the codes below, and the message's own mode is used.
            val pbtn = route as? HardwarePttButton
            val hardwareKeyCode = pbtn?.keyCode
            // Buttons reporting these key codes are counted as SDK sources
            val mode = if (hardwareKeyCode == 5003
                    || hardwareKeyCode == 5004
                    || hardwareKeyCode == 5005
                    || hardwareKeyCode == 5006
                    || hardwareKeyCode == -1) {
                ButtonSourceType.Sdk
            } else {
                context.mode
            }
            val event = InternalEvent(MaskedValue(
                mapOf(
                    2 to "message_sent",
                    4 to "app_message_sent")))
            event.addFlags(4)
            event.putProperty2("type", "voice")
            event.putProperty2("to", AnalyticsUtils.contactTypeName(context.contact))
            event.putProperty2("source", MaskedValue(2, sourceName(mode)))
            // Aina and PttButton routes are checked first, so a route that is also a
            // ConnectionProvider still reports "aina"; a null or unmatched route reports "[none]".
            val accessory = if (route is AinaButton || route is PttButton) {
                "aina"
            } else if (route is ConnectionProvider) {
                route.sortKey
            } else {
                "[none]"
            }
            event.putProperty2("source_accessory", MaskedValue(2, accessory))
            event.putProperty2("voice_value", MaskedValue(2, context.duration))
            return MessageEvent(event)
        }

        fun voiceReceived(context: IncomingMessage, audio: AudioRouter): MessageEvent {
            // Flags of 0 give "live" when started and "queue" otherwise; any nonzero flags value
            // gives "history only" regardless of isStarted.
            val instancy = if (context.flags == 0) {
                if (context.isStarted) "live" else "queue"
            } else {
                "history only"
            }
            val event = InternalEvent(MaskedValue(
                mapOf(
                    2 to "message_received",
                    4 to "app_message_received")))
            event.addFlags(4)
            event.putProperty2("type", "voice")
            event.putProperty2("from", AnalyticsUtils.contactTypeName(context.contact))
            event.putProperty2("instancy", instancy)
            event.putProperty2("voice_value", MaskedValue(2, context.duration))
            event.putProperty2("audio_accessory", MaskedValue(2, audioAccessory(audio)))
            event.putProperty2("audio_mode", MaskedValue(2, audioMode(audio)))
            return MessageEvent(event)
        }

        fun sentMessage(to: Contact?, body: String?): MessageEvent {
            val event = InternalEvent(MaskedValue(
                mapOf(
                    2 to "message_sent",
                    4 to "app_message_sent")))
            event.addFlags(4)
            event.putProperty2("type", "text")
            event.putProperty2("to", AnalyticsUtils.contactTypeName(to))
            event.putProperty2("source", MaskedValue(2, "phone"))
            // Only the body length is recorded, never its text, and a null body counts as 0.
            val length = body?.length ?: 0
            event.putProperty2("text_value", MaskedValue(2, length))
            return MessageEvent(event)
        }

        /**
         * Same shape as sentMessage, but typed "alert" with the source taken from mode, where a
         * null mode ends up as "phone".
         */
        fun alertMessage(to: Contact?, body: String?, mode: ButtonSourceType?): MessageEvent {
            val event = InternalEvent(MaskedValue(
                mapOf(
                    2 to "message_sent",
                    4 to "app_message_sent")))
            event.addFlags(4)
            event.putProperty2("type", "alert")
            event.putProperty2("to", AnalyticsUtils.contactTypeName(to))
            event.putProperty2("source", MaskedValue(2, sourceName(mode)))
            val length = body?.length ?: 0
            event.putProperty2("text_value", MaskedValue(2, length))
            return MessageEvent(event)
        }

        private fun sourceName(mode: ButtonSourceType?): String {
            // A null mode is treated as Screen, which is not listed and so falls to "phone"; e.g.
            // Plantronics gives "bluetooth" and Headset2 gives "wired".
            return when (mode ?: ButtonSourceType.Screen) {
                ButtonSourceType.HomeScreenWidget -> "android widget"
                ButtonSourceType.Wearable,
                ButtonSourceType.BluetoothSpp,
                ButtonSourceType.BluetoothLe,
                ButtonSourceType.CodaWheel,
                ButtonSourceType.Plantronics,
                ButtonSourceType.RennoTia,
                ButtonSourceType.Dellking -> "bluetooth"
                ButtonSourceType.Sdk -> "sdk"
                ButtonSourceType.Media,
                ButtonSourceType.Headset1,
                ButtonSourceType.Headset2,
                ButtonSourceType.Headset3 -> "wired"
                ButtonSourceType.Vox -> "vox"
                ButtonSourceType.Overlay -> "overlay"
                else -> "phone"
            }
        }

        fun listenedMessage(message: AbstractItem, audio: AudioRouter, from: Contact?): MessageEvent {
            val time = if (message.isActive) "repeat" else "first time"
            val event = InternalEvent(MaskedValue(
                mapOf(
                    2 to "message_listened",
                    4 to "app_message_listened")))
            event.addFlags(4)
            event.putProperty2("from", AnalyticsUtils.contactTypeName(from))
            // The admin flag is derived from the attached file's name, and a missing file passes
            // null to adminFlag.
            event.putProperty2("admin", AnalyticsUtils.adminFlag(message.file?.name))
            event.putProperty2("time", MaskedValue(2, time))
            event.putProperty2("audio_mode", MaskedValue(2, audioMode(audio)))
            event.putProperty2("audio_accessory", MaskedValue(2, audioAccessory(audio)))
            event.putProperty2("my_messages", MaskedValue(2, AnalyticsUtils.booleanToInt(message.isOutgoing)))
            return MessageEvent(event)
        }
    }

    companion object {
        /**
         * JvmStatic lets Java call MessageEvent.sentMessage directly without going through
         * Companion or the factory object.
         */
        @JvmStatic
        fun sentMessage(to: Contact?, body: String?): MessageEvent {
            return MessageEventFactory.sentMessage(to, body)
        }
    }
}
