/*
 * Stops the plug-in's key handler when accessibility turns off. The reported flag is ignored; the
 * enabled-services setting is re-read and decides.
 */
package com.seldezo.pluginaccessibility

import android.view.accessibility.AccessibilityManager

@Suppress("NAME_SHADOWING")
internal class AccessibilityStateListener(private val service: HardwareAccessibilityService) : AccessibilityManager.AccessibilityStateChangeListener {
    /**
     * Called when the state of Accessibility changes.
     */
    override fun onAccessibilityStateChanged(enabled: Boolean) {
        val enabled = HardwareAccessibilityService.isAccessibilityServiceEnabled()
        if (!enabled) {
            service.plugIn?.keyHandler?.stop()
        }
    }
}
