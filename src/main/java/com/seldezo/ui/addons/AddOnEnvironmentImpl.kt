/*
 * Implements the environment by reading each value from AppGlobals on every access, so results
 * follow the current global state rather than a snapshot. Registration wraps the add-on's
 * callbacks in a listener attached to the application. Only the latest wrapper is stored, so
 * unregister detaches only the most recent registration.
 */
package com.seldezo.ui.addons

import android.content.Context
import app.device.TaskExecutor
import app.events.Event
import app.text2.Strings
import com.seldezo.client.accounts.Account
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.ConfigStore
import com.seldezo.core.EventHub
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.SeldezoBaseApplication

class AddOnEnvironmentImpl : AddOnEnvironment {
    override val settings: TaskExecutor
        get() = AppGlobals.getUiRunner()

    override val coreClient: ConfigStore
        get() = AppGlobals.getConfig()

    override val platformServices: Strings
        get() = AppGlobals.getNetworkFactory()

    override val account: Account?
        get() = AppGlobals.getTransport()?.account

    override val session: EventHub?
        get() = AppGlobals.getTransport()

    override val config: ClientSession?
        get() = AppGlobals.getLocalAccounts()

    override val context: Context
        get() = AppGlobals.getApplicationContext()

    /**
     * False when there is no transport, since the null-safe chain yields null and null is not
     * equal to true.
     */
    override val isSignedIn: Boolean
        get() = AppGlobals.getTransport()?.isSignedIn == true

    private var _eventListener: ItemActions? = null

    override fun register(events: AddOnEvents) {
        val eventListener = EnvironmentListener(events)
        _eventListener = eventListener
        SeldezoBaseApplication.addListener(eventListener)
    }

    override fun unregister() {
        SeldezoBaseApplication.removeListener(_eventListener)
        _eventListener = null
    }

    /**
     * Adapts application item actions to add-on callbacks: refresh becomes onRefresh, data events
     * go to onEvent, and close2, reset, setActive2, setText2 and onShown are delegated to
     * ItemActionsHelper with this listener.
     */
    private class EnvironmentListener(private val events: AddOnEvents) : ItemActions {
        override fun refresh() {
            events.onRefresh()
        }

        override fun setData(event: Event) {
            events.onEvent(event)
            // event type that triggers a reset
            if (event.getType2() == 24) {
                events.onReset();
            }
        }

        override fun close2() = ItemActionsHelper.clickItem(this)

        override fun reset() = ItemActionsHelper.selectItem(this)

        override fun setActive2(value: Boolean) = ItemActionsHelper.setItemFlag(this, value)

        override fun setText2(text: String?) = ItemActionsHelper.setItemText(this, text)

        override fun onShown() = ItemActionsHelper.resetItem(this)
    }
}
