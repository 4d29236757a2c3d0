/*
 * Supplies the "network" property by combining the network name with the account topic.
 */
package com.seldezo.client.core.analytics

import com.seldezo.core.AccountInfo

class NetworkProperties(private val networkName: String?,
                        private val customization: AccountInfo) : PropertyProvider {
    override fun getProperties(): Map<String, String?> {
        val domain = (customization.topic ?: "").lowercase()
        val network = networkName?.lowercase()
        // The "name@topic" form needs a non-null name, a non-empty topic and isMuted, e.g. "Team"
        // and "North" give "team@north"; an empty name still takes this form as "@north".
        // Otherwise a non-empty name alone, else "[free]".
        val id = if (network != null && domain.isNotEmpty() && customization.isMuted) {
            "$network@$domain"
        } else if (!network.isNullOrEmpty()) {
            network
        } else {
            "[free]"
        }
        return mapOf("network" to id)
    }
}
