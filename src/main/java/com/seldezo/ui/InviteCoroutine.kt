/*
 * Shows an invite result in the progress dialog, with a success or error icon and the status text,
 * waits, then dismisses it and records the outcome on the contact.
 */
package com.seldezo.ui

import com.seldezo.core.cache.IconHelper
import com.seldezo.ui.AddressBookContactPicker.UpdateListener
import app.ptt.addressbook.Contact
import contact.picker.ContactPickerStatus
import kotlinx.coroutines.delay

suspend fun inviteCoroutine(status: ContactPickerStatus, progress: ProgressDialogController, contact: Contact, iv: ContactInviteFragment, listener: UpdateListener) {
    val icon = if (status.success) {
        IconHelper.IconFactory.loadDrawable("success")
    } else {
        IconHelper.IconFactory.loadDrawable("ic_error")
    }
    progress.setMessage(status.status)
    progress.setIcon(icon)

    // Keep the result visible before dismissing, longer for errors
    delay(if (status.success) 1000L else 5000L)

    progress.dismissDialog()
    // Only a successful status flags the contact.
    contact.isFlagged = status.success
    iv.resetInviteState(contact, listener)
}
