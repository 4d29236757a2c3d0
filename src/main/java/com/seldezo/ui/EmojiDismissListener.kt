/*
 * Forwards emoji popup dismissal to the details history controller.
 */
package com.seldezo.ui

import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener

class EmojiDismissListener(private val detailsHistoryController : DetailsHistoryController): OnEmojiPopupDismissListener {
    override fun onEmojiPopupDismiss() {
        detailsHistoryController.onEmojiDismissed()
    }
}
