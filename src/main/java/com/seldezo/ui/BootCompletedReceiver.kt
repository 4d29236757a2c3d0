/*
 * Receives a broadcast and hands it to AutoLoginController, while also implementing ItemActions by
 * forwarding each call to ItemActionsHelper.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.Event

class BootCompletedReceiver : BroadcastReceiver(), ItemActions {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent?) {
        // The action is not checked here. Whatever intent arrives, even null, goes to
        // handleIntent, and the controller is built on the application context, which outlives
        // this call.
        AutoLoginController(context.applicationContext).handleIntent(intent)
    }

    /**
     * Every ItemActions member delegates to ItemActionsHelper with this receiver as the item.
     */
    override fun setActive2(value: Boolean) {
        ItemActionsHelper.setItemFlag(this, value)
    }

    override fun refresh() {
        ItemActionsHelper.refreshItem(this)
    }

    /**
     * The helper calls do not follow the override names: close2 clicks, onShown resets and reset
     * selects.
     */
    override fun close2() {
        ItemActionsHelper.clickItem(this)
    }

    override fun setData(event: Event?) {
        ItemActionsHelper.setItemData(this, event)
    }

    override fun onShown() {
        ItemActionsHelper.resetItem(this)
    }

    override fun reset() {
        ItemActionsHelper.selectItem(this)
    }

    override fun setText2(value: String?) {
        ItemActionsHelper.setItemText(this, value)
    }
}
