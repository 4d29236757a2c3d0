/*
 * Runnable that closes one Bluetooth socket through its connection's closeSocket, which swallows
 * close errors.
 */
package com.seldezo.platform

import android.bluetooth.BluetoothSocket

internal class SocketCloser(private val owner: BluetoothSppConnection,
                            val socket: BluetoothSocket) : Runnable {
    override fun run() {
        owner.closeSocket(socket)
    }
}
