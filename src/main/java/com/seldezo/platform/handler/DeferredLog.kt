/*
 * Queues debug text under a lock until run flushes it to a DebugSink. Later messages are refused
 * instead of logged.
 */
package com.seldezo.platform.handler

/**
 * Collects messages until it runs, then passes all of them to the sink.
 */
class DeferredLog(debugInitial: String?, private val events: DebugSink) : Runnable {
    private var flushed = false
    private val pending: MutableList<String?>

    init {
        pending = mutableListOf<String?>()
        // The initial message is always queued first. Null becomes an empty string, as in enqueue.
        pending.add(if (debugInitial != null) debugInitial else "")
    }

    /**
     * Returns false once run has set flushed, so the caller knows the message was not queued.
     */
    fun enqueue(debugMessage: String?): Boolean {
        synchronized(pending) {
            if (!flushed) {
                pending.add(if (debugMessage != null) debugMessage else "")
                return true
            }
        }
        return false
    }

    override fun run() {
        synchronized(pending, {
            // flushed is set under the same lock that enqueue checks, so nothing can be added once
            // flushing begins.
            flushed = true
            for (msg in pending) {
                events.logDebug(msg)
            }
        })
    }
}
