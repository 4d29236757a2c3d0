/*
 * Callbacks that Overlay sends while its button is dragged and released.
 */
package com.seldezo.ui.overlay

interface OverlayListener {
    fun onOverlayDismissed()

    fun onOverlayPressed(overlay: Overlay)

    fun onOverlayReleased(overlay: Overlay)
}
