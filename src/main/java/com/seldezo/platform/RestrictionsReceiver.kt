/*
 * Broadcast receiver that asks the given MdmConfigManager to apply restrictions on every
 * broadcast, whatever the intent.
 */
package com.seldezo.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RestrictionsReceiver(private val manager: MdmConfigManager): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        manager.applyRestrictions()
    }
}
