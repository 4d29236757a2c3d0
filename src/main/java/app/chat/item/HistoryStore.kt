/*
 * Declares the chat history operations, keyed by contact plus historyId. They add incoming and
 * sent texts, alerts, statuses, locations, images and emergency events. They also update transfer
 * progress, retries and status, find items by history or server id, and save or remove items and
 * their image data. Writes take app.roster.Contact, while findItem, getLastItem and updateStatus
 * take contact.Contact under the alias ContactInfo. Lookups return a nullable ChatItem.
 */
package app.chat.item

import androidx.annotation.WorkerThread
import app.history.MessageItem
import app.roster.ChannelUser
import app.roster.Contact
import app.session.BooleanHolder
import contact.Contact as ContactInfo
import contact.Timestamped

interface HistoryStore {
    fun addIncomingText(contact: Contact?, time: Long, text: String?, historyId: String?, serverId: String?, author: ChannelUser?, recipients: Int)
    /**
     * Takes server addresses as a nullable array of nullable strings, together with the
     * transferred amount and a status code.
     */
    fun updateFileTransfer(contact: Contact?, historyId: String?, serverAddresses: Array<String?>?, serverId: String?, contentType: String?, transferred: Int, status: Int)
    fun addSentText(contact: Contact?, time: Long, text: String?, historyId: String?, recipients: Int)
    fun addOutgoingStatus(contact: Contact?, subchannel: String?, channelUser: String?, time: Long, historyId: String?, status: Int, recipient: Int, emergencyId: String?)
    fun addIncomingStatus(contact: Contact?, author: ChannelUser?, subchannel: String?, channelUser: String?, time: Long, historyId: String?, status: Int, emergencyId: String?)
    fun updateTransferred(contact: Contact?, historyId: String?, transferred: Int)
    /**
     * Looks up by the server-side id rather than historyId; the nullable result allows for no
     * match.
     */
    fun findByServerId(contact: Contact?, serverId: String?): ChatItem?
    fun addEmergency(contact: Contact?, time: Long, emergencyId: String?, historyId: String?)
    fun addAuthorLocation(
        contact: Contact?,
        author: ChannelUser?,
        time: Long,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        emergencyId: String?,
        historyId: String?
    )
    fun addLocation(contact: Contact?, time: Long, latitude: Double, longitude: Double, reverseGeocodedLocation: String?, accuracy: Double, emergencyId: String?, historyId: String?)
    fun addImage(contact: Contact?, subchannel: String?, channelUser: String?, time: Long, text: String?, historyId: String?, source: String?, small: ByteArray?, large: ByteArray?, contentType: String?)
    @WorkerThread
    fun flushPending()
    fun removeItem(contact: Contact?, historyId: String?)
    /**
     * A resend of the item was requested: a failed item (status 1) goes back to pending (0).
     */
    fun markRequested(contact: Contact?, historyId: String?)
    fun saveItem(item: ChatItem)
    /**
     * existed is a nullable BooleanHolder, a mutable holder rather than a plain Boolean.
     */
    fun saveImages(item: ChatItem, smallImage: ByteArray?, largeImage: ByteArray?, existed: BooleanHolder?)
    fun addIncomingAlert(contact: Contact?, time: Long, text: String?, historyId: String?, level: Int, recipients: Int)
    fun addTextMessage(contact: Contact?, time: Long, text: String?, historyId: String?, serverId: String?, level: Int, author: ChannelUser?, recipients: Int)
    fun incrementRetry(contact: Contact?, historyId: String?, increaseRetryCount: Boolean)
    /**
     * Like incrementRetry, but it also passes a transferred amount.
     */
    fun updateRetry(contact: Contact?, historyId: String?, increaseRetryCount: Boolean, transferred: Int)
    fun addEmergencyReason(contact: Contact?, time: Long, emergencyId: String?, historyId: String?, reason: MessageItem.ConnectionState?)
    fun addEmergencyAuthor(contact: Contact?, time: Long, author: ChannelUser?, emergencyId: String?, historyId: String?)
    /**
     * Returns a nullable mutable list of contact.Timestamped entries chosen by the adhocsEnabled
     * flag.
     */
    fun getAdhocs(adhocsEnabled: Boolean): MutableList<Timestamped>?
    fun getLastItem(contact: ContactInfo?): ChatItem?
    fun hasHistory(contact: Contact?): Boolean
    /**
     * Takes the ContactInfo alias, not app.roster.Contact, unlike the write methods.
     */
    fun findItem(contact: ContactInfo?, historyId: String?): ChatItem?
    fun updateStatus(contact: ContactInfo?, historyId: String?, status: Int, time: Long): Boolean
    /**
     * The large flag chooses which of the two image sizes the data is saved as.
     */
    fun saveImageData(contact: Contact?, historyId: String?, large: Boolean, data: ByteArray?)
    fun addReasonEvent(contact: Contact?, time: Long, author: ChannelUser?, emergencyId: String?, historyId: String?, reason: MessageItem.ConnectionState?)
}
