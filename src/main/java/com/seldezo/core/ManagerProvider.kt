package com.seldezo.core

/**
 * Supplies the timers and power locks (a Session), so callers need not know where they come from.
 */
interface ManagerProvider {
    fun get(): Session
}
