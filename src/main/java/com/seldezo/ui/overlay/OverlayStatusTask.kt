package com.seldezo.ui.overlay

/**
 * Sets the overlay's status: 0 receiving (incoming talk), 1 talking (outgoing), any other resting.
 */
internal class OverlayStatusTask(private val status: Int, private val overlay: Overlay) : Runnable {
    override fun run() {
        overlay.setStatus(
            when (status) {
                0 -> OverlayStatus.RECEIVING
                1 -> OverlayStatus.TALKING
                else -> OverlayStatus.RESTING
            }
        )
    }
}
