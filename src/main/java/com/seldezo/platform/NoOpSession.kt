/*
 * Session that is never connected: observer, connect and disconnect calls do nothing, password and
 * status are null, and it reports the same server and user names as FcmTokenManager.
 */
package com.seldezo.platform

import app.session.ChangeObserver
import app.core.session.Session

class NoOpSession: Session {
    override fun isConnected(): Boolean {
        return false
    }

    override fun addObserver(observer: ChangeObserver) {
        // Ignore
    }

    override fun removeObserver(observer: ChangeObserver) {
        // Ignore
    }

    override fun connect() {
        // Ignore
    }

    override fun disconnect() {
        // Ignore
    }

    override fun getServerName(): String {
        return "fcm_token"
    }

    override fun getUsername(): String {
        return "fcm_project"
    }

    override fun getPassword(): String? {
        return null
    }

    override fun getStatus(): String? {
        return null
    }
}
