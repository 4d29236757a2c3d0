/*
 * Supplies "user_id" as a hash computed from the username, network, account customization and
 * ClientState's crypto.
 */
package com.seldezo.client.core.analytics

import com.seldezo.client.core.ClientState
import com.seldezo.core.AccountInfo
import com.seldezo.client.core.analytics.AnalyticsUtils

class UserIdProperties(
        private val username: String,
        private val network: String?,
        private val customization: AccountInfo?)
    : PropertyProvider {
    /**
     * The hash is recomputed on every call, reading ClientState's crypto at call time rather than
     * at construction.
     */
    override fun getProperties(): Map<String, String?> {
        val hash = AnalyticsUtils.hashUsername(
                username, network, customization, ClientState.getCrypto())
        val id = hash
        return mapOf("user_id" to id)
    }
}
