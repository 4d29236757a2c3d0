/*
 * Channel record Moshi reads from short JSON keys; both fields may be absent.
 */
package com.seldezo.client.accounts

import com.squareup.moshi.Json

internal data class AccountChannel(
    @Json(name = "n") val name: String? = null,
    @Json(name = "c") val connected: Boolean? = null
)
