/*
 * Callback interface receiving a whole array of GattDevice items at once.
 */
package com.seldezo.client.core

import com.seldezo.core.bluetooth.GattDevice

interface ItemsListener {
    fun onItems(items: Array<GattDevice>)
}
