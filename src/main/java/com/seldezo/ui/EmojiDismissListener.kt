package com.seldezo.ui

import com.vanniktech.emoji.listeners.d

/**
 * Relays the library callback to the controller's emoji-dismissed handler.
 */
class EmojiDismissListener(private val detailsHistoryController : DetailsHistoryController): d {
    override fun a() {
        detailsHistoryController.onEmojiDismissed()
    }
}
