/*
 * Exposes a connection state both as a stream of boolean changes and as a current value that is
 * read on demand.
 */
package com.seldezo.pttbuttons

import io.reactivex.rxjava3.core.Observable

interface Connection {
    val connectionChanges: Observable<Boolean>
    val isConnected: Boolean
}
