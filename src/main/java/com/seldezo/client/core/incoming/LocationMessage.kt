/*
 * Wraps a BaseMessage as a VoiceMessage that carries a location, delegating all other Message
 * members to it. The VoiceMessage fields are reused for location data: packetLoss is latitude,
 * ratio is longitude, level is accuracy, path is the reverse-geocoded text and codec is the
 * emergency id. size is the pid or timestamp value and startMs is the rid, and type is fixed at
 * 512.
 */
package com.seldezo.client.core.incoming

import contact.ChannelUser
import contact.Contact
import chat.messages.Message
import chat.messages.MessageFactory
import chat.messages.VoiceMessage
import org.json.JSONObject

class LocationMessage private constructor(private val base: Message,
                      private val latitude: Double,
                      private val longitude: Double,
                      private val timestamp: Long,
                      private val receivedId: Long,
                      private val reverseGeocodedLocation: String,
                      private val accuracy: Double,
                      private val emergencyId: String,
                      private val recipients: Int): Message by base, VoiceMessage {

    override val packetLoss: Double get() {
        return latitude
    }

    override val level: Double get() {
        return accuracy
    }

    override val codec: String get() {
        return emergencyId
    }

    override val size: Long get() {
        return timestamp
    }

    override val packets: Int get() {
        return recipients
    }

    override val ratio: Double get() {
        return longitude
    }

    override val path: String get() {
        return reverseGeocodedLocation
    }

    override val type: Int
        get() = 512

    override val startMs: Long get() {
        return receivedId
    }

    class LocationMessageParser : MessageFactory<VoiceMessage> {
        override fun create(json: JSONObject, contact: Contact?, author: ChannelUser?, database: Boolean): VoiceMessage {
            // A missing or non-numeric coordinate falls through to the integer fallback and ends
            // up as 0.0; the same holds for acc.
            val lat = json.optDouble("latitude", json.optInt("latitude", 0).toDouble())
            val lng = json.optDouble("longitude", json.optInt("longitude", 0).toDouble())
            // Unlike the BaseMessage timestamp, this value is kept as given, without scaling to
            // milliseconds; a pid of 0 or an absent pid falls back to timestamp.
            var ts = json.optLong("pid")
            if (ts == 0L) {
                ts = json.optLong("timestamp")
            }
            val rid = json.optLong("rid")
            val rgl = json.optString("rgl")
            val acc = json.optDouble("acc", json.optInt("acc", 0).toDouble())
            val emergencyId = json.optString("emergency_id")
            val recipients = json.optInt("recipients", 0)

            val base = BaseMessage.BaseMessageParser().create(json, contact, author, database)

            return LocationMessage(base, lat, lng, ts, rid, rgl, acc, emergencyId, recipients)
        }
    }
}
