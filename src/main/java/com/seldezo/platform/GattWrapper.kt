package com.seldezo.platform

import android.bluetooth.BluetoothGatt

/**
 * Keeps state about a Gatt session.
 * This class is not thread safe.
 */
class GattWrapper(val gatt: BluetoothGatt) {

    var status: Int = 0

    /**
     * Increments the counter and returns the new value.
     */
    fun incrementCount(): Int = ++count

    /**
     * Resets the counter.
     */
    fun resetCount() {
        count = 0
    }

    /**
     * A wrapper is equal to another wrapper of the same gatt, or to that BluetoothGatt itself.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return when (other) {
            is GattWrapper -> gatt == other.gatt
            is BluetoothGatt -> gatt == other
            else -> false
        }
    }

    override fun hashCode(): Int = gatt.hashCode()

    /**
     * After construction or resetCount(), the next incrementCount() returns 1.
     */
    private var count = 0
}
