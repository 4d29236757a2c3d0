/*
 * Relays each button change from the PttButtonManager base to the current client as event 118
 * carrying the holder, and drops it when no client exists; config must be a ConfigStore, because
 * the constructor casts it.
 */
package com.seldezo.ui

import app.events.Event
import com.seldezo.client.core.ConfigProvider
import com.seldezo.client.core.ConfigStore
import com.seldezo.platform.Environment
import com.seldezo.platform.buttons.PttButtonManager
import com.seldezo.pttbuttons.ButtonHolder

class ClientButtonHandler(
    val config: ConfigProvider,
) : PttButtonManager(config as ConfigStore) {
    override fun applyChange(buttonHolder: ButtonHolder?) {
        Environment.client?.postEvent(Event(118, buttonHolder))
    }
}
