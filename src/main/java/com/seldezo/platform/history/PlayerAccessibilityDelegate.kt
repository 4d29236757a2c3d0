/*
 * Accessibility delegate that skips the default population of its host view's accessibility events
 * while the history player reports playing, and otherwise defers to the platform.
 */
package com.seldezo.platform.history

import android.view.View
import android.view.accessibility.AccessibilityEvent
import app.history.HistoryPlayer

class PlayerAccessibilityDelegate(
    private val player: HistoryPlayer
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (player.isPlaying) {
            // Suppress accessibility events while the player is playing.
            return
        }
        super.onInitializeAccessibilityEvent(host, event)
    }
}
