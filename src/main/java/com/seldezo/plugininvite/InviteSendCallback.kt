/*
 * Turns the server response for an invite sent from the contact picker into a ContactPickerStatus
 * for the picker's completion. Code 200 records the signon_link_sent event and reports success
 * with the invite_sent text. Any other code is logged and mapped to an error string key.
 */
package com.seldezo.plugininvite

import app.ptt.addressbook.NamedItem
import contact.picker.ContactPickerStatus

internal class InviteSendCallback(
    private val model: InviteViewModel,
    private val contact: NamedItem,
    private val complete: (ContactPickerStatus) -> Unit,
    private val payload: InvitePayload
): Function1<InviteResponse, Unit> {
    override fun invoke(response: InviteResponse) {
        if (response.code == 200) {
            InviteViewModel.recordSignonLinkSent(model, contact)
            val message = model.environment.fileSystem.getString("invite_sent")
            complete(ContactPickerStatus(true, message.orEmpty()))
        } else {
            model.environment.logger.logDebug("(InviteViewModel) Error ${response.code}: ${response.status ?: "unknown"}")
            // For 400, the wording depends on whether the payload carried an email. For example,
            // 1001 gives invite_error_user_limit, while 605, 500 and any unlisted code give
            // invite_error_unknown.
            val key = when (response.code) {
                400 -> if (payload.email != null) "invite_error_invalid_email" else "invite_error_invalid_phone"
                605, 500 -> "invite_error_unknown"
                1001 -> "invite_error_user_limit"
                else -> "invite_error_unknown"
            }
            val message = model.environment.fileSystem.getString(key)
            complete(ContactPickerStatus(false, message.orEmpty()))
        }
    }

}
