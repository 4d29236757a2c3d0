/*
 * Offline-message record Moshi reads from short JSON keys; each field is nullable and defaults to
 * null.
 */
package com.seldezo.client.accounts

import com.squareup.moshi.Json

internal data class AccountOfflineMessage(
    @Json(name = "t") val type: Int? = null,
    @Json(name = "ts") val ts: Long? = null,
    @Json(name = "c") val connected: Boolean? = null,
    @Json(name = "n") val name: String? = null
)
