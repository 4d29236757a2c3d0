/*
 * Declares a list entry that ties an optional contact and channel user to a key, title, source and
 * priority, with visibility, selection, subchannel and matching checks.
 */
package contact

import com.seldezo.core.ContactKind

interface ContactItem {
    val isVisible: Boolean

    val channelUser: ChannelUser?

    val key: String?

    val source: ContactKind?

    val contact: Contact?

    val title: String?

    fun isSameItem(contact: ContactItem?): Boolean

    val isSelected: Boolean

    fun matches(contact: Contact?, subchannel: String?, channelUser: ChannelUser?): Boolean

    fun hasSubchannel(subchannel: String?): Boolean

    val priority: Int
}
