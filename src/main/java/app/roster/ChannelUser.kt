package app.roster

import androidx.annotation.CallSuper
import org.json.JSONException
import org.json.JSONObject
import java.util.Comparator

/**
 * Represents a user present on a channel.
 */
open class ChannelUser protected constructor() : contact.ChannelUser, Comparable<Any?> {
    final override var name: String? = null
        private set
    protected constructor(name: String?) : this() {
        this.name = name
    }

    override val displayName: String?
        get() = name

    open val description: String?
        get() = null

    /**
     * Roles are a bit set: 1 muted, 2 speaking, 0x40 banned, 0x80 self, 0x100 blocked. The base
     * roles is 0, so every flag reads false until a subclass overrides it.
     */
    override val isSelf: Boolean
        get() = roles and 0x80 != 0

    open val location: NetworkProfile?
        get() = null

    override val isBlocked: Boolean
        get() = roles and 0x100 != 0

    override val isMuted: Boolean
        get() = roles and 1 != 0

    override val isSpeaking: Boolean
        get() = roles and 2 != 0

    open val status: Int
        get() = 0

    open val roles: Int
        get() = 0

    open val subtitle: String?
        get() = null

    /**
     * True when any 0x87 bit is set, which includes muted, speaking and self.
     */
    override val isAway: Boolean
        get() = roles and 0x87 != 0

    @CallSuper
    override fun equals(other: Any?): Boolean {
        // Equality is by name through the shared comparator, case-insensitive by default; a String
        // with the same name also counts as equal.
        if (other != null) {
            val comparator = obtainComparator()
            if (comparator.compare(this, other) == 0) return true
        }

        return false
    }

    /**
     * Returns the name followed by a tab character.
     */
    open fun nameWithTab(): String {
        // A null name becomes the text "null" followed by the tab.
        return "$name\t"
    }

    /**
     * Returns true if this item represents a user banned from a channel.
     */
    val isBanned: Boolean
        get() = roles and 0x40 != 0

    /** An owner or administrator of the channel (see the role bits in the companion). */
    fun isAdmin(): Boolean = isOwnerRole(roles) || isAdminRole(roles)

    fun isTrusted(): Boolean = isTrustedRole(roles)

    /**
     * Whether the user holds any of the 0x87 role bits, the ones that let a user talk to a
     * trusted-only channel (modes two and three) rather than only to its admins.
     */
    val isActive: Boolean
        get() = roles and 0x87 != 0

    /**
     * The network of a user who comes from another network (a crosslink), or null for a user of
     * this one.
     */
    val externalUser: NetworkProfile?
        get() = location

    /**
     * Returns true if this item represents our own user.
     */
    val isPresent: Boolean
        get() = roles and 0x83 != 0

    /**
     * Compares user names.
     */
    fun isSameName(name: String?): Boolean {
        // With the default comparator a null name matches only a user whose name is null or empty.
        return obtainComparator().compare(this, name) == 0
    }

    /**
     * Creates a separate object containing its own name and the specified flags.
     */
    open fun copy(): ChannelUser? {
        // Only the name carries over; the base roles of the new object read 0.
        return ChannelUser(name)
    }

    /**
     * Updates roles on this object.
     */
    fun updateFlags(flags: Int, set: Boolean): Boolean {
        // Example: roles 0x40 with flags 1 set gives 0x41, then banned is cleared, leaving 0x01.
        val oldFlags = roles

        // Merge the groups.
        var newFlags = if (set) {
            oldFlags or flags
        } else {
            oldFlags and flags.inv()
        }

        // Setting some flags clears conflicting ones.
        if (set) {
            // Only the first matching rule applies: muting clears banned; otherwise self clears
            // banned and speaking; otherwise speaking clears banned and self. Clearing never
            // touches other bits.
            if (flags and 1 != 0) {
                newFlags = newFlags and 0x40.inv()
            } else if (flags and 0x80 != 0) {
                newFlags = newFlags and (0x40 or 0x02).inv()
            } else if (flags and 0x02 != 0) {
                newFlags = newFlags and (0x40 or 0x80).inv()
            }
        }

        // If there are changes, apply them.
        var changed = false
        if (newFlags != oldFlags) {
            // setRoles runs only on a real change; the base version throws, so classes whose roles
            // can change must override it.
            setRoles(newFlags)
            changed = true
        }
        return changed
    }

    /**
     * Updates name on the object.
     */
    protected fun setName(name: String?) {
        this.name = name
    }

    open fun setRoles(newRoles: Int) {
        throw RuntimeException("ChannelUser.setRoles() not implemented")
    }

    protected open fun fromJson(data: JSONObject) {
        // A missing "n" key yields an empty name, not null.
        name = data.optString("n", "")
    }

    /**
     * Serializes this object into a JSON structure.
     */
    override fun toJson(): JSONObject {
        val result = JSONObject()
        // On a JSONException the partly filled object is still returned; "t" is written only when
        // a type name exists.
        try {
            result.put("n", name)
            val type = formatTag
            if (type != null) result.put("t", type)
        } catch (ex: JSONException) {
        }
        return result
    }

    override fun compareTo(other: Any?): Int {
        return obtainComparator().compare(this, other)
    }

    override fun toString(): String {
        val name = name
        return if (name.isNullOrEmpty()) "<no user>" else name
    }

    protected open val formatTag: String?
        get() = null

    object Factory {
        /**
         * Parses JSON structure and creates a ChannelUser object.
         */
        fun fromJson(data: JSONObject): ChannelUser? {
            // Unknown or missing "t" values yield a plain ChannelUser; fromJson then runs on
            // whichever class was chosen.
            val what = data.optString("t", "")
            var result: ChannelUser?
            result = when (what) {
                "cuwfn" -> NamedContact()
                "cuwfnar" -> StatusContact()
                "cuwfnaraclas" -> AccountContact()
                else -> null
            }
            if (result == null) result = ChannelUser()
            result!!.fromJson(data)
            return result
        }

        /**
         * Creates a plain Chat User object.
         *
         * @param name
         * The user's name.
         *
         * @return A Chat User instance.
         */
        fun createPlain(name: String): ChannelUser? {
            // An empty name gives null rather than a user.
            return if (name.isEmpty()) null else ChannelUser(name)
        }

        /**
         * Creates a Chat User object as a more specific object.
         *
         * @param name
         * User's name
         * @param typeName
         * The type of the concrete object specifying what kind of object to
         * create.
         *
         * @return A Chat User instance.
         */
        fun createTyped(
            name: String?,
            typeName: String?
        ): ChannelUser? {
            return if (name.isNullOrEmpty()) null else if (typeName.isNullOrEmpty()) ChannelUser(name) else NamedContact(
                name,
                typeName
            )
        }

        /**
         * Creates a Chat User instance as a simpler form of static contact, without a phone number.
         *
         * @param name
         * User's name
         * @param flags
         * Status flags.
         *
         * @return A Chat User instance.
         */
        @Suppress("UNUSED_PARAMETER")
        fun createCounted(name: String?, phone: String?, flags: Int): ChannelUser? {
            // This version drops the phone; the companion createCounted passes it on.
            return if (name.isNullOrEmpty()) null else StatusContact(name, null, flags)
        }

        /**
         * Creates a Chat User object as an instance of the most detailed class.
         *
         * @param name
         * User's name.
         * @param phone
         * Phone number.
         * @param flags
         * Status flags.
         * @param location
         * Network address info.
         *
         * @return A Chat User instance.
         */
        fun createDetailed(
            name: String?,
            phone: String?,
            flags: Int,
            count: Int,
            location: NetworkProfile?,
            accountUUID: String?
        ): ChannelUser? {
            // No name check here: a null or empty name still reaches AccountContact.
            return AccountContact(name, phone, flags, count, location, accountUUID)
        }
    }

    companion object {
        /**
         * Default comparator for users.
         */
        private var defaultComparator: Comparator<Any?>? = null
        val comparator: Comparator<Any?>?
            get() = defaultComparator

        fun setComparator(comparator: Comparator<Any?>?) {
            defaultComparator = comparator
        }

        /**
         * The default comparator is installed on first use; one set earlier through setComparator
         * is used instead, and it drives equals, compareTo and isSameName.
         */
        fun obtainComparator(): Comparator<Any?> {
            var comparator = comparator
            if (comparator == null) {
                comparator = ChannelUserNameComparator
                setComparator(comparator)
            }
            return comparator
        }

        /**
         * Compares user with real objects or null values.
         */
        fun isSameUserObject(user1: contact.ChannelUser?, user2: contact.ChannelUser?): Boolean {
            // True when both are null, or both are non-null and equal; one null gives false.
            return user1?.let {
                if (user2 != null) user1 == user2 else false
            } ?: (user2 == null)
        }

        /**
         * Compares users.
         */
        fun isSameUser(user1: ChannelUser?, user2: ChannelUser?): Boolean {
            // With the default comparator, two nulls, or null and an unnamed user, count as the
            // same user.
            return obtainComparator().compare(user1, user2) == 0
        }

        /**
         * Creates a plain Chat User object, or null if the name is empty.
         */
        fun createPlain(name: String?): ChannelUser? {
            return if (name.isNullOrEmpty()) null else ChannelUser(name)
        }

        /**
         * Creates a Chat User object as a more specific object if a type name is given.
         */
        fun createTyped(name: String?, typeName: String?): ChannelUser? {
            return if (name.isNullOrEmpty()) null else if (typeName.isNullOrEmpty()) ChannelUser(name) else NamedContact(
                name,
                typeName
            )
        }

        /**
         * Creates a Chat User instance as a simpler form of static contact.
         */
        fun createCounted(name: String?, phone: String?, flags: Int): ChannelUser? {
            return if (name.isNullOrEmpty()) null else StatusContact(name, phone, flags)
        }

        /**
         * Creates a Chat User object as an instance of the most detailed class.
         */
        fun createDetailed(
            name: String?,
            phone: String?,
            flags: Int,
            count: Int,
            location: NetworkProfile?,
            accountUUID: String?
        ): ChannelUser? {
            return AccountContact(name, phone, flags, count, location, accountUUID)
        }

        /**
         * Creates a Chat User instance; a detailed one when a type is given.
         *
         * @param name
         * User's name.
         * @param phone
         * Phone number.
         * @param flags
         * Status flags.
         * @param location
         * Network address info.
         *
         * @return A Chat User instance.
         */
        fun createFull(
            name: String?,
            phone: String?,
            flags: Int,
            count: Int,
            type: String?,
            location: String?,
            accountUUID: String?,
            statusTimeUTC: String?
        ): ChannelUser? {
            // Without a type, count, location, accountUUID and statusTimeUTC are dropped.
            return if (name.isNullOrEmpty()) null else if (type.isNullOrEmpty()) StatusContact(
                name,
                phone,
                flags
            ) else AccountContact(name, phone, flags, count, type, location, accountUUID, statusTimeUTC)
        }

        /**
         * Rank bits of a listed (blocked) user, as BlockedUsersRequest.BlockedUser sets them:
         * 0x80 online, 4 blocked by others, 1 on another network (roaming).
         */
        @JvmStatic
        fun isOnlineRole(role: Int): Boolean = role and 0x80 != 0

        @JvmStatic
        fun isBlockedRole(role: Int): Boolean = role and 4 != 0

        @JvmStatic
        fun isRoamingRole(role: Int): Boolean = role and 1 != 0

        fun isSelfFlag(flags: Int): Boolean {
            return flags and 0x80 != 0
        }

        /**
         * Channel role bits, as a channel keeps its own (ChannelContact user flags) and as role
         * icons read them: 1 owner, 0x80 administrator, 2 moderator, 4 trusted.
         */
        @JvmStatic
        fun isOwnerRole(role: Int): Boolean = role and 1 != 0

        @JvmStatic
        fun isAdminRole(role: Int): Boolean = role and 0x80 != 0

        @JvmStatic
        fun isModeratorRole(role: Int): Boolean = role and 2 != 0

        @JvmStatic
        fun isTrustedRole(role: Int): Boolean = role and 4 != 0

        fun isSpeakingFlag(flags: Int): Boolean {
            return flags and 2 != 0
        }

        fun isMutedFlag(flags: Int): Boolean {
            return flags and 1 != 0
        }

        fun isAwayFlag(flags: Int): Boolean {
            return flags and 0x87 != 0
        }

        fun hasPresenceFlags(flags: Int): Boolean {
            return flags and 0x83 != 0
        }

        /**
         * Merges available channel group flags according to defined rules.
         */
        fun mergeFlags(roles: Int, flags: Int, set: Boolean): Int {
            // Merge the groups.
            var newFlags = if (set) {
                // Same rules as updateFlags, returned without storing. Roles 0x80 with flags 2 set
                // gives 0x82, then self is cleared, leaving 0x02.
                roles or flags
            } else {
                roles and flags.inv()
            }

            // Setting some flags clears conflicting ones.
            if (set) {
                if (flags and 1 != 0) {
                    newFlags = newFlags and 0x40.inv()
                } else if (flags and 0x80 != 0) {
                    newFlags = newFlags and (0x40 or 0x02).inv()
                } else if (flags and 0x02 != 0) {
                    newFlags = newFlags and (0x40 or 0x80).inv()
                }
            }
            return newFlags
        }
    }
}
