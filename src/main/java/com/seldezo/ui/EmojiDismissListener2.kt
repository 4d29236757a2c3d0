package com.seldezo.ui

import com.vanniktech.emoji.listeners.e

internal class EmojiDismissListener2(private val owner: DetailsHistoryController) : e {
    /**
     * Forwards the callback to DetailsHistoryController with its owner.
     */
    override fun a() {
        DetailsHistoryController.onEmojiDismissed(owner)
    }
}
