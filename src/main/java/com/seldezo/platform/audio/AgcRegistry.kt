/*
 * A process-wide map from username to WebRtcAgc, synchronized so registering and finding can
 * happen on different threads; registering a username again replaces its earlier instance, and
 * refresh empties the map just as clearAll does.
 */
package com.seldezo.platform.audio

import app.session.Refreshable
import java.util.Collections
import java.util.HashMap

object AgcRegistry : Refreshable {
    private val agcByUser = Collections.synchronizedMap<String, WebRtcAgc>(HashMap())

    @JvmStatic
    fun register(agc: WebRtcAgc, username: String) {
        agcByUser.put(username, agc)
    }

    @JvmStatic
    fun find(username: String): WebRtcAgc? {
        return agcByUser.get(username)
    }

    @JvmStatic
    fun clearAll() {
        agcByUser.clear()
    }

    override fun refresh() {
        agcByUser.clear()
    }
}
