/*
 * Turns a JSON object into a voice message, or into null when a check fails. The nested
 * MessageFactory reads the fields and settles the recipient, which channel messages can send back
 * to their author. It then checks the message id, codec and key. Base fields come from a message
 * built by BaseMessage.BaseMessageParser from the same JSON; VoiceMessage delegates to it and
 * overrides the voice-specific members. Each skip is logged with its reason, and codec or key
 * failures also store an error JSON in the optional holder.
 */
package com.seldezo.client.core.incoming

import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ClientState
import com.seldezo.platform.App
import com.seldezo.platform.StringUtils
import org.json.JSONObject
import app.expiry.PacketBuilder
import app.transport.api.Codec
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.MessageFactory as MessageParser
import app.roster.ChannelWithSettings
import app.roster.ChannelUser
import app.roster.NetworkProfile
import contact.ChannelUser as AuthorInfo
import contact.Contact as ContactEntry
import contact.ContactStore
import app.session.AtomicHolder

/**
 * Voice message built from JSON. Base fields are delegated to a parsed Message, and
 * voice-specific values override them. Several overrides return values under other names: attempts
 * is the codec id, priority the duration, subject the uid, startMs the rid, hash the vid,
 * contactName the emergency id.
 */
class VoiceMessage private constructor(
    message: Message,
    private val codecType: Int,
    payload: ByteArray,
    private val duration: Int,
    private val pid: Long,
    codec: Codec?,
    channel: String?,
    forContact: ChannelUser?,
    private val intro: Boolean,
    private val uid: String,
    private val rid: Long,
    private val vid: String,
    private val agc: Boolean,
    private val eid: String
): Message by message, ContactMessage {

    override val attempts get() = codecType

    override val key: Codec? = codec

    override val payload: ByteArray = payload

    override val isEncrypted: Boolean get() = agc

    override val isAcknowledged: Boolean get() = intro

    override val author: AuthorInfo? = forContact

    override val contactName: String get() = eid

    /**
     * The type is fixed at 1 whatever the delegated message reports.
     */
    override val type: Int get() = 1

    /**
     * timeMs returns the pid value read from JSON, not the delegated message's time.
     */
    override val timeMs: Long get() = pid

    override val channel: String? = channel

    override val hash: String get() = vid

    override val priority: Int get() = duration

    override val subject: String get() = uid

    override val startMs: Long get() = rid

    /**
     * contacts is used only to look up crosslink profiles; onUnsupportedCodec runs only on the
     * codec check, while errorFormatter receives error JSON from both the codec and the key
     * checks.
     */
    class MessageFactory(
        private val contacts: ContactStore,
        private val errorFormatter: AtomicHolder<String>? = null,
        private val onUnsupportedCodec: (() -> Unit)? = null
    ) : MessageParser<ContactMessage> {
        override fun create(data: JSONObject, toContact: ContactEntry?, author: AuthorInfo?, toOwner: Boolean): ContactMessage? {
            val toChannel = data.optBoolean("channel")
            val from = data.optString("author")
            // The isNull checks make an explicit JSON null count as absent, giving an empty
            // string, null or 0 rather than the text optString would return for it.
            val codecName = if (data.isNull("codec")) "" else data.optString("codec")
            val payload = ClientState.getCrypto().toBytes(data.optString("codec_header"))
            // mid holds the duration, and message_id is read into text below.
            val mid = data.optInt("duration")
            var text = if (data.isNull("message_id")) "" else data.optString("message_id")
            var channel: String? = if (data.isNull("subchannel")) null else data.optString("subchannel")
            var to: String? = if (data.isNull("for")) null else data.optString("for")
            var toRole = if (data.isNull("for_role")) 0 else data.optInt("for_role")
            val fromRole = if (data.isNull("role")) 0 else data.optInt("role")
            // Channel messages from a contact with status 0 are dropped before any other field is
            // checked.
            if (toChannel && toContact?.status == 0) {
                App.getCoreSettings().logInfo("Skipping message from $toContact (contact is offline)")
                return null
            }
            if (toChannel) {
                val channel2 = toContact as ChannelWithSettings
                if (channel2.hasAnyUserFlag() && StringUtils.isEmpty(to)) {
                    // Applies only when the channel has a user flag and no explicit recipient.
                    // Example: fromRole 4 gives 4 and 0x87 = 4, so no reroute in mode two or
                    // three; on another channel already in the admin subchannel, 4 and 0x83 = 0,
                    // so the message is addressed back to its sender with the sender's role.
                    if (channel2.isModeTwoOrThree() && (fromRole and 0x00000087) == 0) {
                        channel = "admin"
                        to = from
                        toRole = fromRole
                    } else if ("admin" == channel && (fromRole and 0x00000083) == 0) {
                        to = from
                        toRole = fromRole
                    }
                }
            }
            // Checked after routing, so a message without a message_id or a codec is skipped
            // whatever its channel.
            if (text.isEmpty() || codecName.isEmpty()) {
                App.getCoreSettings().logInfo("Skipping message from $toContact (missing mid or codec)")
                return null
            }
            // The author passed in wins; a ChannelUser is built from JSON only when that is null
            // and the author field is non-empty.
            var fromInfo = author
            if (!StringUtils.isEmpty(from)) {
                // A known profile from the contact store is preferred, and one is created from the
                // company fields only when the lookup finds none.
                var crosslinkInfo: NetworkProfile? = null
                val crosslinkId = data.optString("crosslink")
                if (!StringUtils.isEmpty(crosslinkId)) {
                    crosslinkInfo = contacts.getContactSnapshot(crosslinkId) as? NetworkProfile
                    if (crosslinkInfo == null) {
                        val crosslinkName = data.optString("company_name")
                        val crosslinkLogoUri = data.optString("company_logo")
                        crosslinkInfo = NetworkProfile.create(crosslinkId, crosslinkName, crosslinkLogoUri)
                    }
                }
                val fromDisplayName = data.optString("author_full_name")
                val originalName = data.optString("original_sender")
                if (fromInfo == null) {
                    fromInfo = ChannelUser.createDetailed(from, fromDisplayName, fromRole, 0, crosslinkInfo, originalName)
                }
            }
            // to may come from the for field or from the routing above.
            var forUser: ChannelUser? = null
            if (!StringUtils.isEmpty(to)) {
                forUser = ChannelUser.createCounted(to, null, toRole)
            }
            // Any NumberFormatException thrown in this block is caught at the bottom and logged as
            // an invalid mid.
            var codecId = 0
            try {
                codecId = PacketBuilder.codecFromName(codecName)
                // codecId is tested as bits against the supported value: with a supported value of
                // 6 and a codecId of 8, 6 and 8 = 0, so the message is skipped.
                if ((ClientState.getCodecs().getFirstId() and codecId) == 0) {
                    App.getCoreSettings().logInfo("Skipping message from $toContact (unsupported codec $codecName)")
                    errorFormatter?.swap(PacketBuilder.buildErrorJson("unsupported codec"))
                    onUnsupportedCodec?.invoke()
                    return null
                }
                // The key is decoded, digested with the signing key's digester and then opened; a
                // missing key leaves it null, which passes, but an opened key that is not ready is
                // rejected.
                var key: Codec? = null
                val keyData = data.optString("key")
                if (keyData.isNotEmpty()) {
                    val buf = ClientState.getCrypto().toBytes(keyData)
                    val dec = ClientCore.getSigningKey().getDigester().digest(buf)
                    key = ClientState.getCrypto().openCodec(dec)
                }
                if (key != null && !key.isReady) {
                    App.getCoreSettings().logInfo("Skipping message from $toContact (invalid key)")
                    errorFormatter?.swap(PacketBuilder.buildErrorJson("invalid key"))
                    return null
                }
                // A missing pid defaults to 0 and a missing rid to -1.
                val packetId = data.optLong("pid", 0L)
                val intro = data.optBoolean("is_intro")
                val audioId = data.optString("uid")
                val startMs = data.optLong("rid", -1)
                val hash = data.optString("vid")
                val agc = data.optBoolean("agc")
                val eid = data.optString("emergency_id")
                // The base message is parsed with the resolved author, so a ChannelUser built
                // above takes the place of a null author.
                val message = BaseMessage
                    .BaseMessageParser()
                    .create(data, toContact, fromInfo, toOwner)
                return VoiceMessage(
                    message,
                    codecId,
                    payload,
                    mid,
                    packetId,
                    key,
                    channel,
                    forUser,
                    intro,
                    audioId,
                    startMs,
                    hash,
                    agc,
                    eid
                )
            } catch (_: NumberFormatException) {
                App.getCoreSettings().logInfo("Skipping message from $toContact (invalid mid)")
                return null
            }
        }
    }
}
