/*
 * Declares the contact model used across this package: identity and display fields, state flags,
 * server addresses, badges, listeners and mutating calls, plus a timestamp inherited from
 * Timestamped. Only the companion object holds behaviour: a case-insensitive name comparison that
 * callers reach as Contact(left, right) through operator invoke, with matches as its equality
 * form.
 */
package contact

import app.contacts.avatar.ContactRecord
import app.ptt.snapshot.Snapshot
import com.seldezo.core.ServerAddress
import java.util.Locale

interface Contact : Timestamped {
    /**
     * One of only two var properties, with lastAddress, and it may be null.
     */
    var badge: ContactBadge?

    val createdTime: Long

    val isActive: Boolean

    val isAdmin: Boolean

    val platform: Int

    val profile: ContactRecord?

    val updateTime: Long

    val isSelected: Boolean

    val isSynced: Boolean

    val isLoaded: Boolean

    val name: String?

    val status: Int

    val isTemporary: Boolean

    val type: Int

    val unreadCount: Int

    val isPending: Boolean

    val isExpanded: Boolean

    val isPlaying: Boolean

    val mainAddress: ServerAddress?

    val addresses: MutableList<ServerAddress>

    val id: String?

    val isEmpty: Boolean

    val isGroup: Boolean

    val isVisible: Boolean

    var lastAddress: ServerAddress?

    val isDeleted: Boolean

    val isOwner: Boolean

    val lastSeenTime: Long

    val isPlayable: Boolean

    val displayName: String

    val subtitle: String?

    val isAvailable: Boolean

    val isMuted: Boolean

    val isBlockedByUser: Boolean

    val isFavorite: Boolean

    val isPinned: Boolean

    val groupName: String?

    val isLocked: Boolean

    val isVerified: Boolean

    val isDisabled: Boolean

    val defaultAddress: ServerAddress?

    val isIgnored: Boolean

    val hasUnread: Boolean

    val preferredAddress: ServerAddress?

    val isHidden: Boolean

    val isTyping: Boolean

    fun hasAlias(name: String): Boolean

    fun resetBadges()

    fun setLocations(locations: MutableList<ServerAddress>?)

    fun unsubscribe()

    val isInChannel: Boolean

    fun applyMute(muted: Boolean): Boolean

    fun setSelectedFlag(value: Boolean)

    fun hasProfile(profile: ContactRecord): Boolean

    fun setAlias(value: String?)

    fun setSortOrder(value: Int)

    val isMeshCapable: Boolean

    val isHistoryLoaded: Boolean

    val isEditable: Boolean

    fun refresh()

    fun setVersion(version: Int)

    fun isMeshAllowed(mesh: Boolean): Boolean

    fun sync()

    fun addBadge(badge: ContactBadge?)

    fun clearListeners()

    val isModeratable: Boolean

    fun addStatusListener(listener: ContactStatusListener)

    val isValid: Boolean

    fun setDisabled(disable: Boolean)

    fun clearStatus()

    fun clearHistory()

    fun setOnline(online: Boolean)

    fun removeStatusListener(listener: ContactStatusListener)

    fun setPlatform(platform: Int)

    fun setHiddenFlag(value: Boolean)

    fun addListener(listener: ContactChangeListener)

    fun flushPending()

    fun markAsRead()

    fun reset()

    fun createSnapshot(): Snapshot

    fun isSameContact(other: Contact?): Boolean

    fun removeListener(listener: ContactChangeListener)

    /**
     * Calling Contact(a, b) runs invoke and returns a compareTo-style Int; it does not build a
     * contact.
     */
    companion object {
        /**
         * Compares two names case-insensitively using [Locale.ROOT]; null counts as empty.
         */
        operator fun invoke(left: String?, right: String?): Int {
            // Null becomes an empty string, so null and "" compare equal and null sorts before any
            // non-empty name.
            val name1 = left ?: ""
            val name2 = right ?: ""
            // Locale.ROOT keeps the result the same on every device locale; for example ("Bob",
            // "bob") gives 0 and ("Al", "bob") gives a negative value.
            return name1.lowercase(Locale.ROOT).compareTo(name2.lowercase(Locale.ROOT))
        }

        // True only when invoke returns 0, the same test AdhocContact.isContactNamed applies to a
        // contact's name.
        fun matches(left: String?, right: String?): Boolean = invoke(left, right) == 0
    }
}
