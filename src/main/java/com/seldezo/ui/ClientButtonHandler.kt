package com.seldezo.ui

import com.seldezo.client.core.ConfigProvider
import com.seldezo.platform.Environment
import com.seldezo.platform.buttons.PttButtonManager
import com.seldezo.pttbuttons.ButtonHolder
import lib.zello.events.PttButtonEvent

/**
 * Forwards PTT button changes to the client as events.
 */
class ClientButtonHandler(
    val config: ConfigProvider,
) : PttButtonManager(config) {
    override fun onButtonChanged(buttonHolder: ButtonHolder) {
        // Changes that arrive before Environment.client is assigned are dropped.
        Environment.client?.dispatchEvent(PttButtonEvent(118, buttonHolder))
    }
}
