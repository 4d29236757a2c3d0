/*
 * Builds user-facing text: error messages, times, dates and elapsed spans, contact and connection
 * states, toasts, app versions, password results, file sizes, display names, and values looked up
 * by key. Every method returns a nullable result. Because it extends ReadyCallbacks, an
 * implementer also receives ready or failed notices. The channel-restriction toast has a default
 * that forwards its arguments unchanged to formatToast, so it uses the same formatting unless it
 * is overridden.
 */
package app.text2

import contact.Contact
import com.seldezo.core.AccountInfo
import com.seldezo.sdk.ConnectionState

interface Strings : ReadyCallbacks {
    /**
     * Returns a CharSequence rather than a String, so an implementer may return styled text; the
     * AccountInfo argument may be null.
     */
    fun getErrorMessage(error: Int, customization: AccountInfo?): CharSequence?

    fun formatTimestamp(ms: Long): String?

    fun formatDate(ms: Long): String?

    fun formatElapsed(ms: Long): String?

    fun formatTimeAgo(ms: Long, unitNumber: Int, includeAgo: Boolean, allowOmitSeconds: Boolean, allowOmitMinutes: Boolean): String?

    fun formatTimeFuzzy(ms: Long, fuzzy: Boolean): String?

    fun formatRelativeTime(ms: Long): String?

    fun formatContactState(type: Int, status: Int, authorized: Boolean, inList: Boolean, trusted: Boolean, muted: Boolean, gagged: Boolean): String?

    fun formatStatus(state: ConnectionState?, name: String?): String?

    fun formatToast(toastType: Int, contact: Contact?, name1: String?, name2: String?, time: Long): String?

    /**
     * The toast for a channel the own user may not post to (38 texts, 39 images), with the time
     * left of the restriction in ms.
     */
    fun formatChannelRestriction(toastType: Int, contact: Contact?, name1: String?, name2: String?, time: Long): String? =
        formatToast(toastType, contact, name1, name2, time)

    fun formatAppVersion(app: String?, version: String?): String?

    fun formatPasswordResult(complexPasswordResult: Int, customization: AccountInfo?): String?

    fun formatSeconds(seconds: Int, format: String?): String?

    fun formatFileSize(bytes: Long, fractionDigits: Int): String?

    fun formatDisplayName(name: String?): String?

    val defaultName: String?
    fun getFiles(): Array<FileEntry?>?

    fun getString(key: String?): String?
}
