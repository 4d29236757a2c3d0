package app.account

import contact.ChannelUser
import contact.Contact
import contact.ContactStore

/**
 * Account state read by plugins: read-only properties, then queries, then setters that change the
 * account.
 */
interface HistoryEntry {
    val id: String?
    val serverName: String?
    val serverAddress: String?
    val email: String?
    val phone: String?
    val avatarUrl: String?
    val description: String?
    val note: String?
    val status: Int
    val role: Int
    val subtitle: String?
    val flags: Int
    val index: Int
    val startTime: Long
    val expiryTime: Long
    val lastSeenTime: Long
    val title: String?
    val presence: ChannelUser?
    val groupName: String?
    val priority: Int
    val timestamp: Long
    val position: Int
    val count: Int
    val syncTime: Long
    val type: Int
    val color: Int
    val level: Int
    val sortMode: Int
    val lastUpdateTime: Long

    val isEmpty: Boolean
    /**
     * The sign-in plugin pushes credentials only when both isEnabledForCalls and isActive are
     * true.
     */
    val isEnabledForCalls: Boolean
    val isActive: Boolean
    val isReady: Boolean
    val isSignedIn: Boolean
    val isLocked: Boolean
    val isPending: Boolean
    val isOnline: Boolean
    val isExpired: Boolean
    val isVerified: Boolean
    val isDeleted: Boolean
    val isHidden: Boolean
    val isMuted: Boolean

    fun getUnreadCount(): Int
    /**
     * Nullable result: the store may hold no contact for this account.
     */
    fun findContact(contactList: ContactStore): Contact?
    fun isContactBlocked(contact: Contact): Boolean
    /**
     * Takes a start position and a size rather than an end position.
     */
    fun isRangeLoaded(position: Int, size: Int): Boolean
    fun getAttemptCount(): Int
    fun getErrorCode(): Int
    fun isOlderThan(serverTime: Long): Boolean
    fun matchesId(id: String): Boolean

    fun setAccountName(value: String)
    fun setServerUrl(value: String)
    fun setAutoSignIn(received: Boolean)
    fun setEmail(value: String)
    fun setNickname(value: String)
    fun setAvatarUrl(value: String)
    fun setLocale(value: String)
    fun setPriority(value: Int)
    fun setSubtitle(value: String)
    fun setSyncTime(value: Long)
    fun setSelected(isSelected: Boolean)
    fun setPinned(isPinned: Boolean)
    fun setFavorite(isFavorite: Boolean)
    fun setSortMode(mode: Int)
    /**
     * Declared beside the setters, so it is a state change rather than a query.
     */
    fun reset()
    fun setDeadline(deadline: Long)
    fun setBackoffMillis(newBackoffMillis: Long)
    fun setMode(mode: Int)
}
