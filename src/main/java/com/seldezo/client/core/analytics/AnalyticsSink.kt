/*
 * Declares a ranked receiver of string key-value properties for analytics.
 */
package com.seldezo.client.core.analytics

interface AnalyticsSink {
    val priority: Int

    fun applyProperties(properties: Map<String, String>)
}
