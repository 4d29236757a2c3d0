/*
 * Declares one callback that receives a selected address as a String.
 */
package com.seldezo.core.bluetooth

interface AddressListener {
    fun onAddressSelected(address: String)
}
