package com.seldezo.ui.overlay

/**
 * Shows the talk level (0 to 1) on the overlay's meter. mode tells whose talk it is: 0 incoming,
 * 1 outgoing; the meter is the same for both.
 */
internal class OverlayLevelTask(private val mode: Int, private val level: Float, private val overlay: Overlay) : Runnable {
    override fun run() {
        overlay.setLevel(level)
    }
}
