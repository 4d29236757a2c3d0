/*
 * Declares one source of named property values, where a null value is allowed.
 */
package com.seldezo.client.core.analytics

interface PropertyProvider {
    fun getProperties(): Map<String, Any?>
}
