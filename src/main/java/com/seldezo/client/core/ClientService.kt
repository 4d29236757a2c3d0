package com.seldezo.client.core

import android.content.BroadcastReceiver
import com.seldezo.pttbuttons.Connection

/**
 * Basic client service operations.
 */
interface ClientService : Connection {
    /**
     * Registers a broadcast receiver.
     */
    fun registerReceiver(receiver: BroadcastReceiver)

    /**
     * Unregisters a receiver that registerReceiver registered; any other receiver is left alone.
     */
    fun unregisterReceiver(receiver: BroadcastReceiver)

    /**
     * Starts this client.
     */
    fun start()

    /**
     * Pauses client's activity.
     */
    fun pause()

    /**
     * Resumes client's activity.
     */
    fun resume()

    /**
     * Disconnect client from the server.
     */
    fun disconnect()

    /**
     * Stops this client.
     */
    fun stop()

    /**
     * Closes client entirely.
     */
    fun close()

    /**
     * Clears client's data structures.
     */
    fun clear()
}
