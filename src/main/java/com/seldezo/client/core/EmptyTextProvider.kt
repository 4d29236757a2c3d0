package com.seldezo.client.core

import app.text2.FileEntry
import app.text2.Strings
import com.seldezo.core.AccountInfo
import com.seldezo.sdk.ConnectionState
import contact.Contact

/**
 * Null-object text provider. Every formatter returns an empty string or null, and nothing is
 * loaded.
 */
class EmptyTextProvider : Strings {
    override fun onReady() {}
    override fun getFiles(): Array<FileEntry?>? = arrayOf()

    override fun formatToast(which: Int, contact: Contact?, name: String?, arg: String?, currentTime: Long): String? = null
    override fun formatElapsed(timeElapsed: Long): String = ""

    override val defaultName: String
        get() = ""

    override fun formatStatus(state: ConnectionState?, name: String?): String = ""
    override fun formatDate(when_: Long): String = ""
    override fun formatDisplayName(name: String?): String? = null
    override fun formatTimeFuzzy(when_: Long, append: Boolean): String = ""
    /**
     * Returns the key itself rather than an empty string, so a missing lookup still shows which
     * key was asked for.
     */
    override fun getString(key: String?): String? = key
    override fun formatTimeAgo(timeAgo: Long, includeSeconds: Int, isFuture: Boolean, isShort: Boolean, singular: Boolean): String = ""
    override fun formatPasswordResult(result: Int, info: AccountInfo?): String? = null
    override fun formatTimestamp(when_: Long): String = ""
    override fun onFailed() {}
    override fun getErrorMessage(messageCode: Int, info: AccountInfo?): CharSequence? = null
    override fun formatRelativeTime(seconds: Long): String = ""
    override fun formatSeconds(seconds: Int, format: String?): String = ""
    override fun formatFileSize(size: Long, x: Int): String = ""
    override fun formatAppVersion(build: String?, version: String?): String = ""

    /**
     * No state text is produced for any combination of flags.
     */
    override fun formatContactState(index: Int, count: Int, priority: Boolean, channel: Boolean, all: Boolean, line: Boolean, files: Boolean): String? = null
}
