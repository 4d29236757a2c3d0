package contact

import com.seldezo.core.ContactKind

/**
 * Contains contact-related parts of the UI which can be parameterized.
 */
interface ContactActions {
    val selectedItem: ContactItem?

    fun canSendTo(contact: Contact?, subchannel: String?, channelUser: ChannelUser): Boolean

    /**
     * Unlike canSendTo, the channel user may be null here.
     */
    fun canOpenHistory(contact: Contact?, subchannel: String?, channelUser: ChannelUser?, openHistory: Boolean): Boolean

    /**
     * Acts rather than queries; source may be null.
     */
    fun openChat(contact: Contact, subchannel: String?, channelUser: ChannelUser?, openHistory: Boolean, source: ContactKind?): Boolean
}
