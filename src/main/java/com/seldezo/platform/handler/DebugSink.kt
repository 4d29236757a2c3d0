/*
 * Receives one debug string at a time. DeferredLog calls it while flushing.
 */
package com.seldezo.platform.handler

interface DebugSink {
    fun logDebug(debug: String?)
}
