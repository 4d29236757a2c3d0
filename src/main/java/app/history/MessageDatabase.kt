/*
 * Declares the history store's operations: adding sent and received items and channel events,
 * finding items by sid and direction, updating transfer, review and location fields, and deleting,
 * trimming and paging. Every add method that returns an item returns it as nullable, so callers
 * must handle null. Each Local event method has a plain counterpart that differs only by one extra
 * ChannelUser parameter naming the author.
 */
package app.history

import app.dispatch.DispatchChannel
import app.roster.ChannelWithSettings
import app.roster.ChannelUser
import app.roster.Contact
import app.session.BooleanHolder
import app.session.ObjectArrayList

interface MessageDatabase {
    /**
     * removeChannelNames takes the same arguments. addChannelInvites also takes invitedBy and a
     * time.
     */
    fun addChannelNames(channel: ChannelWithSettings, names: Array<String>)

    /**
     * onComplete is nullable here and in deleteContactHistory, deleteByType and deleteMessages, so
     * callers may pass null for it.
     */
    fun deleteOlderThan(oldestTimestampMs: Long, onComplete: Runnable?)

    fun addLocalMuteEvent(contact: Contact, user: String?, add: Boolean, duration: Long)

    /**
     * Looks up by sid alone. findImageByDirection also takes the incoming flag, like the user and
     * channel find methods do.
     */
    fun findImage(sid: String?): ImageMessage?

    fun addEmergencyStart(
        contact: Contact,
        author: ChannelUser?,
        emergencyId: String?,
        historyId: String?,
        timestamp: Long
    )

    fun getItemCount(): Int

    fun isLoaded(): Boolean

    fun saveItem(item: MessageItem)

    /**
     * existed is a nullable BooleanHolder, so it can be passed as null. reviewed and reviewer are
     * the same fields that updateImageReview changes later, and downloaded is the same Int that
     * addSentImage takes.
     */
    fun addReceivedImage(
        from: Contact,
        author: ChannelUser?,
        subchannel: String?,
        channelUser: String?,
        serverAddresses: Array<String>?,
        serverId: String?,
        source: String?,
        timeSent: Long,
        timeTaken: Long,
        contentType: String?,
        allowAddNew: Boolean,
        existed: BooleanHolder?,
        recordingId: Long,
        transferStatus: Int,
        reviewed: Int,
        downloaded: Int,
        reviewer: String?,
        serverIdSearch: Boolean
    ): ImageMessage?

    fun addModeratorEvent(contact: Contact, author: ChannelUser?, user: String?, add: Boolean)

    /**
     * Returns AudioMessage?. addSentText returns the same type, and findUserText and
     * findChannelText look items up as that type, so text items appear as AudioMessage throughout
     * this interface.
     */
    fun addReceivedText(
        text: String?,
        contact: Contact,
        timestamp: Long,
        arrivalTime: Long,
        serverId: String?,
        recordingId: Long,
        voteId: String?,
        author: ChannelUser?,
        recipients: Int,
        newsId: Long
    ): AudioMessage?

    fun updateTransferred(message: MessageItem, transferred: Int)

    /**
     * Both arrays are nullable. They correspond to the small and large arrays given to
     * addSentImage.
     */
    fun updateImageData(message: ImageMessage, thumbnail: ByteArray?, large: ByteArray?)

    fun addSentImage(
        to: Contact,
        subchannel: String?,
        channelUser: String?,
        small: ByteArray?,
        large: ByteArray?,
        source: String?,
        timestamp: Long,
        timeTaken: Long,
        contentType: String?,
        downloaded: Int,
        live: Boolean
    ): ImageMessage?

    fun addChannelInvites(channel: ChannelWithSettings, names: Array<String>, invitedBy: ChannelUser?, time: Long)

    fun updateMessage(message: MessageItem)

    /**
     * Takes the same location fields as addLocation, without the timestamp, live flag and contact.
     */
    fun updateLocation(
        message: MessageItem,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        emergencyId: String?
    )

    fun addLocalEmergencyEnd(
        contact: Contact,
        emergencyId: String?,
        historyId: String?,
        timestamp: Long,
        endReason: MessageItem.ConnectionState?
    )

    fun addLocalEmergencyStart(contact: Contact, emergencyId: String?, historyId: String?, timestamp: Long)

    fun deleteContactHistory(contact: Contact, onComplete: Runnable?)

    fun updateImageReview(message: ImageMessage, reviewed: Int, reviewer: String?, voteId: String?)

    /**
     * Returns VideoMessage?, which is also the type findUserLocation returns.
     */
    fun addLocation(
        timestamp: Long,
        live: Boolean,
        contact: Contact,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        emergencyId: String?
    ): VideoMessage?

    fun addCall(
        contact: DispatchChannel,
        callerName: String?,
        callerDisplayName: String?,
        incoming: Boolean,
        callId: Long
    ): MessageItem?

    fun addLocalKickEvent(contact: Contact, user: String?)

    /**
     * Looks up by sid and incoming flag. The user and channel forms differ only in their first
     * key.
     */
    fun findChannelText(channel: String?, sid: String?, incoming: Boolean): AudioMessage?

    fun removeChannelNames(channel: ChannelWithSettings, names: Array<String>)

    fun addSentText(
        text: String?,
        contact: Contact,
        timestamp: Long,
        live: Boolean,
        voteId: String?,
        recipients: Int
    ): AudioMessage?

    fun addEntry(item: SessionHistoryItem)

    fun deleteByType(mask: Int, deleteFiles: Boolean, onComplete: Runnable?)

    /**
     * Matches addCall plus a dispatcher ChannelUser. Both take a DispatchChannel instead of a
     * Contact and return MessageItem?.
     */
    fun addDispatchCall(
        contact: DispatchChannel,
        callerName: String?,
        callerDisplayName: String?,
        dispatcher: ChannelUser?,
        incoming: Boolean,
        callId: Long
    ): MessageItem?

    fun addLocalBlockEvent(contact: Contact, user: String?, block: Boolean, duration: Long)

    /**
     * Takes the same Contact and String pair as the ContactCardMessage constructor.
     */
    fun addContactCard(contact: Contact, displayName: String): MessageItem?

    fun updateRetryAndTransfer(item: MessageItem, increaseRetryCount: Boolean, transferred: Int)

    fun updateImageJson(message: ImageMessage, json: String?)

    fun reset()

    fun removeItem(item: MessageItem)

    /**
     * Registration and removal take the same ItemListener type, so the reference passed here is
     * the one to pass to removeCallback.
     */
    fun addCallback(callback: ItemListener)

    fun addLocalModeratorEvent(contact: Contact, user: String?, add: Boolean)

    /**
     * contact is nullable. Unlike the update methods that return nothing, this returns a Boolean.
     */
    fun trimItems(type: Int, contact: Contact?, max: Int): Boolean

    fun getId(): String?

    fun loadPage(
        contact: Contact?,
        offset: Int,
        maxMessageCount: Int,
        typeMask: Int,
        findId: String?
    ): SendResult?

    fun addChannelRename(channel: ChannelWithSettings, name: String?, renamedBy: ChannelUser?)

    fun addKickEvent(contact: Contact, author: ChannelUser?, user: String?)

    fun removeCallback(callback: ItemListener)

    /**
     * Looks up by type and emergencyId. The same id is passed to the emergency start and end
     * methods and to the location methods.
     */
    fun findEmergencyItem(type: Int, emergencyId: String?): MessageItem?

    fun addLocalTrustedEvent(contact: Contact, user: String?, add: Boolean)

    fun addLocalAdminEvent(contact: Contact, user: String?, add: Boolean)

    /**
     * Returns AlertMessage?, whereas findUserAlert and findChannelAlert return ContactItem?.
     */
    fun addReceivedAlert(
        text: String?,
        contact: Contact,
        timestamp: Long,
        serverId: String?,
        recordingId: Long,
        voteId: String?,
        level: Int,
        author: ChannelUser?,
        recipients: Int
    ): AlertMessage?

    fun addAdminEvent(contact: Contact, author: ChannelUser?, user: String?, add: Boolean)

    fun addTrustedEvent(contact: Contact, author: ChannelUser?, user: String?, add: Boolean)

    fun addLocalChannelRename(channel: ChannelWithSettings, name: String?)

    /**
     * updateRetryAndTransfer takes the same two arguments plus transferred.
     */
    fun updateRetry(item: MessageItem, increaseRetryCount: Boolean)

    fun addMuteEvent(contact: Contact, author: ChannelUser?, user: String?, add: Boolean, duration: Long)

    /**
     * Takes the same arguments as addSentText plus a level, placed before recipients.
     */
    fun addSentAlert(
        text: String?,
        contact: Contact,
        timestamp: Long,
        live: Boolean,
        voteId: String?,
        level: Int,
        recipients: Int
    ): AlertMessage?

    fun addBlockEvent(contact: Contact, author: ChannelUser?, user: String?, block: Boolean, duration: Long)

    /**
     * Returns a Boolean for the same kind of cutoff that deleteOlderThan takes.
     */
    fun hasOlderThan(oldestTimestampMs: Long): Boolean

    fun findUserLocation(user: String?, sid: String?, incoming: Boolean): VideoMessage?

    fun updateStatus(message: MessageItem, status: Int, time: Long): Boolean

    fun findChannelAlert(channel: String?, sid: String?, incoming: Boolean): ContactItem?

    fun stop()

    fun findUserAlert(user: String?, sid: String?, incoming: Boolean): ContactItem?

    fun updateImageUpload(
        message: ImageMessage,
        serverAddresses: Array<String>?,
        serverId: String?,
        contentType: String?,
        transferred: Int,
        status: Int
    )

    fun findImageByDirection(sid: String?, incoming: Boolean): ImageMessage?

    fun addEmergencyEnd(
        contact: Contact,
        author: ChannelUser?,
        emergencyId: String?,
        historyId: String?,
        timestamp: Long,
        endReason: MessageItem.ConnectionState?
    )

    fun findUserText(user: String?, sid: String?, incoming: Boolean): AudioMessage?

    fun deleteMessages(messages: ObjectArrayList, onComplete: Runnable?)

    /**
     * addEntry and addRecord take different item types, SessionHistoryItem and CallHistoryItem, and are
     * not interchangeable.
     */
    fun addRecord(item: CallHistoryItem)
}
