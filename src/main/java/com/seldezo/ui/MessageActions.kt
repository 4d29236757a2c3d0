/*
 * Operations a message-history screen exposes for selecting, deleting and clearing messages and
 * for showing or closing its dialogs.
 */
package com.seldezo.ui

import android.app.Dialog
import app.roster.ChannelUser
import app.roster.Contact

interface MessageActions {
    fun canDelete(): Boolean

    fun canClear(): Boolean

    val contact: Contact?

    val title: String?

    fun deleteSelected()

    fun clearSelection()

    fun selectAll()

    val channelUser: ChannelUser?

    fun closeDialog(msg: Dialog)

    fun showDialog(msg: Dialog)

    fun getSelectedCount(): Int

    fun updateSelection(add: Boolean)

    fun isSelectionMode(): Boolean
}
