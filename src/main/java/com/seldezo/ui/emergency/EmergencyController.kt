package com.seldezo.ui.emergency

import com.seldezo.client.core.emergency.ButtonSource
import com.seldezo.platform.AppGlobals

/**
 * The on-screen emergency button of screens outside the talk screen: holding it starts the
 * emergency once the press delay has passed, letting go before then cancels it.
 */
class EmergencyController private constructor() {

    fun press() {
        AppGlobals.getClient()?.statusStore?.onHardwarePress(ButtonSource.SCREEN)
    }

    fun release() {
        AppGlobals.getClient()?.statusStore?.cancelHardwarePress()
    }

    companion object {
        @JvmStatic
        val instance = EmergencyController()
    }
}
