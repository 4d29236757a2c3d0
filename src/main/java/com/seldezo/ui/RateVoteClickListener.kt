/*
 * Handles clicks on the rate row's thumb buttons. Kind 0 calls adjustContactVolume with true and
 * kind 1 with false, for the controller's contact and this message, and then the menu is
 * dismissed.
 */
package com.seldezo.ui

import android.view.View
import app.history.MessageItem

class RateVoteClickListener(
    val kind: Int,
    val owner: DetailsHistoryController,
    val message: MessageItem,
    val menu: MessageMenuHelper
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                owner.activity.adjustContactVolume(owner.contact, message, true)
                menu.dismissAndClear()
            }
            1 -> {
                owner.activity.adjustContactVolume(owner.contact, message, false)
                menu.dismissAndClear()
            }
            else -> throw NullPointerException()
        }
    }
}
