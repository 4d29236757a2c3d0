/*
 * A Runnable that reapplies an overlay's style when it runs.
 */
package com.seldezo.ui.overlay

internal class OverlayRefreshTask(private val overlay: Overlay) : Runnable {
    override fun run() {
        overlay.updateStyle()
    }
}
