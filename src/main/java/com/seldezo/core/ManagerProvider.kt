package com.seldezo.core

import android.content.Context

/**
 * Supplies the timers and power locks (a Session), so callers need not know where they come from.
 */
interface ManagerProvider {
    fun get(): Session

    /**
     * Called once the account is ready: creates the Session's CPU and Wi-Fi locks.
     */
    fun attach(context: Context) {
        get().connect()
    }
}
