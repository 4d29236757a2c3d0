/*
 * Muted entry read by Moshi, with a required name and integer type.
 */
package com.seldezo.client.accounts

import com.squareup.moshi.Json

internal data class AccountMute(
    @Json(name = "n") val name: String,
    @Json(name = "t") val type: Int
)
