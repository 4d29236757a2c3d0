/*
 * Routes clicks from the details and history screen to its controller, choosing the behaviour by
 * the integer action given at construction. The owner is cast to DetailsHistoryController on every
 * click, so any other owner type throws. Actions 0, 1 and 15 first ask SeldezoActivity whether the
 * contact may receive texts or alerts, which fills a flag and an error holder; when refused, they
 * show the error as a toast if there is one. The other actions forward straight to controller
 * methods for playback, action modes and the camera menu.
 */
package com.seldezo.ui

import android.view.View
import app.roster.ChannelWithSettings
import app.roster.User
import app.session.BooleanHolder
import app.session.StringHolder
import com.lanrinex.pocid.R
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.StringUtils

class ActionClickListener(val action: Int, val owner: Any): View.OnClickListener {

    override fun onClick(v: View?) {
        val o = owner as DetailsHistoryController
        when (action) {
            // Action 0 focuses the composer when sending is allowed; otherwise it moves focus from
            // the composer to the list.
            0 -> {
                val contact = o.contact
                val editText = o.textingEditText
                val listView = o.listView
                if (contact != null && editText != null && listView != null) {
                    // Get permissions first
                    val showView = BooleanHolder()
                    val error = StringHolder()
                    // Contacts that take texts are checked with canSendText, others (their
                    // texts go as call alerts) with canSendAlert.
                    if (contact.takesTexts()) SeldezoActivity.canSendText(contact, showView, error, false)
                    else SeldezoActivity.canSendAlert(contact, showView, error, false, false)
                    if (!showView.isEnabled) {
                        editText.clearFocus()
                        listView.requestFocus()
                        if (!StringUtils.isEmpty(error.value)) o.activity.showToast(error.value)
                    } else {
                        editText.requestFocus()
                    }
                }
            }
            // Action 1 opens or closes the emoji popup only when sending is allowed.
            1 -> {
                val contact = o.contact
                val emojiPopup = o.emojiPopup
                if (contact != null && emojiPopup != null) {
                    // Get permissions first
                    val showView = BooleanHolder()
                    val error = StringHolder()
                    if (contact.takesTexts()) SeldezoActivity.canSendText(contact, showView, error, false)
                    else SeldezoActivity.canSendAlert(contact, showView, error, false, false)
                    if (!showView.isEnabled) {
                        if (!StringUtils.isEmpty(error.value)) o.activity.showToast(error.value)
                    } else {
                        emojiPopup.toggle()
                    }
                }
            }
            // Action 2 hides the keyboard before handing the camera photo menu item to the
            // activity.
            2 -> {
                KeyboardUtils.hideKeyboard(v)
                o.activity.onContactMenuItem(o.contact, R.id.menu_send_camera_photo, o.cameraPhotoTitle, o.cameraPhotoCallback)
            }
            3 -> {
                o.toggleEmojiPopup()
            }
            4 -> {
                o.refreshPlayback()
            }
            5 -> {
                o.refreshPlayback()
            }
            6 -> {
                o.playPrevious()
            }
            7 -> {
                o.reloadPending()
            }
            8 -> {
                o.cycleSpeed()
            }
            9 -> {
                o.onPlayClick()
            }
            10 -> {
                o.shareAfterLoad()
            }
            // Actions 11 and 12 both start action mode NONE.
            11 -> {
                o.startActionMode(DetailsHistoryController.ActionMode.NONE, true)
            }
            12 -> {
                o.startActionMode(DetailsHistoryController.ActionMode.NONE, true)
            }
            // Action 13 enters share mode only when signed in, with at least one selected item and
            // a contact set; action 14 needs only a selection to enter delete mode.
            13 -> {
                if (o.client.isSignedIn() && o.hasSelectedItems() && o.contact != null)
                    o.startActionMode(DetailsHistoryController.ActionMode.SHARE, true)
            }
            14 -> {
                if (o.hasSelectedItems()) o.startActionMode(DetailsHistoryController.ActionMode.DELETE, true)
            }
            // Action 15 sends the composer text when sending is permitted and the text is
            // non-empty, then clears the field.
            15 -> {
                val contact = o.contact
                val editText = o.textingEditText
                if (contact != null && editText != null) {
                    // Get permissions first
                    val showView = BooleanHolder()
                    val error = StringHolder()
                    if (contact.takesTexts()) SeldezoActivity.canSendText(contact, showView, error, false)
                    else SeldezoActivity.canSendAlert(contact, showView, error, false, false)
                    if (!showView.isEnabled) {
                        if (!StringUtils.isEmpty(error.value)) o.activity.showToast(error.value)
                    } else {
                        val text = if (editText.text != null) editText.text.toString() else ""
                        if (!StringUtils.isEmpty(text)) {
                            val client = AppGlobals.client
                            // With no client or a blocked contact nothing is sent, but the field
                            // is still cleared below.
                            if (client == null) { }
                            else if (contact.isBlocked) { }
                            else if (contact.takesTexts()) {
                                val icb = ScreenLockCallback(contact)
                                // Texts go only to channels or to users of type 0; contacts of any
                                // other type get nothing.
                                if (contact.isChannelType) client.sendTextToContact(contact as ChannelWithSettings, text, icb)
                                else if (contact.type == 0) client.sendTextToUser(contact as User, text, icb)
                            } else if (contact.type == 0) {
                                val cb = ChannelStateListener(contact)
                                val upgrade = AppGlobals.strings.getString("text_message_upgrade")
                                // Leaves room for a space plus the note within 140 characters. For
                                // example, a 20-character note gives max 119, so a 150-character
                                // text is cut to 119 and ends up exactly 140 long. A note longer
                                // than 139 characters makes max negative, and the text is then
                                // reduced to nothing.
                                val max = 140 - (upgrade!!.length + 1)
                                var full = if (text.length > max) text.substring(0, max.coerceAtLeast(0)) else text
                                full += " " + upgrade
                                client.requestUserAction(contact as User, full, cb, true)
                            }
                            editText.setText("")
                        }
                    }
                }
            }
        }
    }

}
