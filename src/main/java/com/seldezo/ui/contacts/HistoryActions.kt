/*
 * Declares the callbacks a history list sends user actions to: user, contact and link clicks,
 * reply and delete checks, seek bar binding, refresh, dismissal and item recreation.
 */
package com.seldezo.ui.contacts

import android.widget.SeekBar
import android.widget.TextView
import app.core.contact.ContactModel
import app.history.MessageItem

interface HistoryActions {
    fun onUserClicked(contact: ContactModel?, username: String)

    fun canReply(item: MessageItem): Boolean

    fun canDelete(item: MessageItem): Boolean

    fun onContactClicked(username: String, channel: String)

    fun bindSeekBar(seekBar: SeekBar, textView: TextView)

    fun onRefresh()

    fun onLinkClicked(type: HistoryButtonType?, url: String?)

    fun onDismiss()

    fun onItemRecreated()
}
