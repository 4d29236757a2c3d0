package com.seldezo.pttbuttons

import g.a.a.b.y

interface Connection {
    /**
     * Emits true or false whenever the connection state changes.
     */
    val connectionChanges: y<Boolean>
    val isConnected: Boolean
}
