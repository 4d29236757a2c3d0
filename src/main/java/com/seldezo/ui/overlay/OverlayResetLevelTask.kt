/*
 * A Runnable that sets an overlay's level back to zero.
 */
package com.seldezo.ui.overlay

internal class OverlayResetLevelTask(private val overlay: Overlay) : Runnable {
    override fun run() {
        overlay.setLevel(0.0f)
    }
}
