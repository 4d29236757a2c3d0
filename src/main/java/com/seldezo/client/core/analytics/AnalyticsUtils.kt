package com.seldezo.client.core.analytics

import app.transport.api.Connection
import com.seldezo.core.AccountInfo
import contact.Contact
import java.util.Locale

/**
 * Helpers that turn contacts and users into analytics values.
 */
object AnalyticsUtils {
    /**
     * The reported kind of a contact: user, channel, group or adhoc.
     */
    @JvmStatic
    fun contactTypeName(contact: Contact?): String = when (contact?.type) {
        0 -> "user"
        1 -> "channel"
        3 -> "group"
        4 -> "adhoc"
        else -> "unknown"
    }

    @JvmStatic
    fun booleanToInt(value: Boolean): Int = if (value) 1 else 0

    /**
     * 1 when the author is the admin account, else 0.
     */
    @JvmStatic
    fun adminFlag(author: String?): Int = booleanToInt(author != null && author.equals("admin", ignoreCase = true))

    /**
     * A one-way id of a user, so no user name is reported: the hash of "network:user", both
     * lowercased, or of the user alone when the account has no network.
     */
    @JvmStatic
    fun hashUsername(username: String?, network: String?, customization: AccountInfo?, crypto: Connection): String {
        val user = (username ?: "").lowercase(Locale.ROOT)
        val net = (network ?: customization?.country ?: "").lowercase(Locale.ROOT)
        val text = if (net.isEmpty()) user else "$net:$user"
        return crypto.toText(crypto.decrypt(text.encodeToByteArray()))
    }

    @JvmStatic
    fun getRecipientId(username: String?, network: String?, customization: AccountInfo?, crypto: Connection): String =
        hashUsername(username, network, customization, crypto)
}
