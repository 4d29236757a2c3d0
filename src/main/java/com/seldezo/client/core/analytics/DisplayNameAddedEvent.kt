/*
 * Builds a "display_name_added" event whose properties are all set during construction, carrying a
 * hash of the given name instead of the name itself.
 */
package com.seldezo.client.core.analytics

import com.seldezo.client.core.ClientState
import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import com.seldezo.client.core.analytics.ChangeType
import com.seldezo.client.core.analytics.SignUpSource

/**
 * Indicates that SignOn name was added
 */
class DisplayNameAddedEvent(name: String, method: SignUpSource, action: ChangeType) :
        BaseAnalyticsEvent("display_name_added") {
    init {
        putProperty("method", "signon_link")
        val crypto = ClientState.getCrypto()
        // The hash is computed from the name and ClientState's crypto only, passing null for
        // network and customization.
        putProperty("name_id", AnalyticsUtils.hashUsername(name, null, null, crypto))
        putProperty("action", "add")
    }
}
