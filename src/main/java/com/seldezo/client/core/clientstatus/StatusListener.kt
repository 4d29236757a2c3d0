/*
 * A callback that takes a new numeric status together with a solo flag.
 */
package com.seldezo.client.core.clientstatus

interface StatusListener {
    fun onStatusChanged(status: Int, solo: Boolean)
}
