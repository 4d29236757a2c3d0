/*
 * Accessibility service that forwards hardware key events to the plug-in's key handler. onCreate
 * registers a state listener and waits for the plug-in to be attached, starting the handler if the
 * service is listed as enabled. onServiceConnected also starts it. onDestroy runs the listener's
 * check once and unregisters it.
 */
package com.seldezo.pluginaccessibility

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import com.seldezo.core.AppState

class HardwareAccessibilityService : AccessibilityService() {

    /**
     * Set only by the attach callback in onCreate; the state listener reads it.
     */
    internal var plugIn: AccessibilityPlugIn? = null

    private var stateListener: AccessibilityManager.AccessibilityStateChangeListener? = null

    /**
     * Handles this hardware button event. Returns whether it was handled.
     */
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        event ?: return false
        // Returns false while no plug-in or handler exists, so the event is not consumed.
        return plugIn?.keyHandler?.handleKeyEvent(event) ?: false
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Does nothing if the plug-in is not attached yet; the attach callback then starts the
        // handler if the service is listed as enabled.
        plugIn?.keyHandler?.start()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        stateListener?.let {
            // The disabling that destroys this service may be reported only after this, so the
            // listener's check runs once before it is removed.
            it.onAccessibilityStateChanged(false)
            val service = AppState.getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            service.removeAccessibilityStateChangeListener(it)
        }
        stateListener = null
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()

        // Enable or disable hosted button handling based on the status of the accessibility service.
        val service = AppState.getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val listener = AccessibilityStateListener(this)
        stateListener = listener
        service.addAccessibilityStateChangeListener(listener)
        AccessibilityPlugInFactory.runWhenAttached { plugin ->
            plugIn = plugin

            if (isAccessibilityServiceEnabled()) {
                plugin.keyHandler?.start()
            }
        }
    }

    companion object {
        fun isAccessibilityServiceEnabled(): Boolean {
            return try {
                val context = AppState.getAppContext()
                val services = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                    ?: return false
                // Substring match on the setting's text: an entry of
                // packageName/com.seldezo.pluginaccessibility.HardwareAccessibilityService
                // anywhere in it counts as enabled.
                services.contains(context.packageName + "/" + HardwareAccessibilityService::class.java.name)
            } catch (ex: UninitializedPropertyAccessException) {
                false
            }
        }
    }
}
