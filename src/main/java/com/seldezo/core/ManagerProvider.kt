package com.seldezo.core

/**
 * Supplies the Transport, so callers need not know where it comes from.
 */
interface ManagerProvider {
    fun get(): Transport
}
