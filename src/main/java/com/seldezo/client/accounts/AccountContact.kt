/*
 * Contact record Moshi reads from one- and two-letter JSON keys; each field defaults to null when
 * its key is missing.
 */
package com.seldezo.client.accounts

import com.squareup.moshi.Json

internal data class AccountContact(
    @Json(name = "df") val disabledFeatures: Long? = null,
    @Json(name = "f") val features: Long? = null,
    @Json(name = "i") val images: Int? = null,
    @Json(name = "n") val name: String? = null,
    @Json(name = "t") val type: Int? = null
)
