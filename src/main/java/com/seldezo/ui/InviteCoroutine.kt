package com.seldezo.ui

import app.ptt.addressbook.Contact
import contact.picker.ContactPickerStatus

/**
 * Handles the result of an invite that ContactInviteFragment.sendInvite sent, on the main thread:
 * closes the progress dialog, marks the contact invited on success or shows the status text on
 * failure, and updates the contact's row.
 */
fun InviteCoroutine(
	result: ContactPickerStatus,
	progress: ProgressDialogController,
	contact: Contact,
	picker: AddressBookContactPicker,
	updateListener: AddressBookContactPicker.UpdateListener
) {
	progress.dismissDialog()
	if (result.success) {
		contact.isFlagged = true
	} else if (result.status.isNotEmpty()) {
		Svc.showToast(result.status, null)
	}
	picker.resetInviteState(contact, updateListener)
}
