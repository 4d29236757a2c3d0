package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.Event

class BootCompletedReceiver : BroadcastReceiver(), ItemActions {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent?) {
        // The application context is used because the receiver's own context is only valid during
        // onReceive. A null intent is passed on as is.
        AutoLoginController(context.applicationContext).handleIntent(intent)
    }

    /**
     * Every ItemActions member delegates to ItemActionsDefaults with this receiver as the item.
     */
    override fun setActive(value: Boolean) {
        ItemActionsDefaults.setItemFlag(this, value)
    }

    override fun refresh() {
        ItemActionsDefaults.refreshItem(this)
    }

    override fun close() {
        ItemActionsDefaults.clickItem(this)
    }

    override fun setData(event: Event?) {
        ItemActionsDefaults.setItemData(this, event)
    }

    override fun onShown() {
        ItemActionsDefaults.resetItem(this)
    }

    override fun reset() {
        ItemActionsDefaults.selectItem(this)
    }

    override fun setText(value: String?) {
        ItemActionsDefaults.setItemText(this, value)
    }
}
