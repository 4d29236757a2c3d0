/*
 * Reports whether the network is a trial as "1" or "0", but only when trials are enabled.
 */
package com.seldezo.client.core.analytics

class TrialProperties(private val trialNetwork: Boolean, private val trialEnabled: Boolean) : PropertyProvider {
    override fun getProperties(): Map<String, String?> {
        if (trialEnabled) {
            return mapOf("trial_network" to if (trialNetwork) "1" else "0")
        }
        // When trials are disabled the key is still present, with a null value rather than
        // omitted.
        return mapOf("trial_network" to null)
    }
}
