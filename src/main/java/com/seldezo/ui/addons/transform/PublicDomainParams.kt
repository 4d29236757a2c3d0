/*
 * Supplies one analytics property, public_domain, as a masked value holding 1 for true and 0 for
 * false.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.core.analytics.MaskedValue
import com.seldezo.client.core.analytics.PropertyProvider

class PublicDomainParams(private val publicDomain: Boolean) : PropertyProvider {
    override fun getProperties(): Map<String, Any?> {
        return mapOf("public_domain" to MaskedValue(4, if (publicDomain) 1 else 0))
    }
}
