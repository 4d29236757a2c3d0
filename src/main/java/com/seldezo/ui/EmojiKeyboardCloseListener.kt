package com.seldezo.ui

import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener

internal class EmojiKeyboardCloseListener(private val owner: DetailsHistoryController) : OnSoftKeyboardCloseListener {
    /**
     * Forwards the callback to DetailsHistoryController with its owner.
     */
    override fun onKeyboardClose() {
        DetailsHistoryController.onEmojiDismissed(owner)
    }
}
